/*
 * Wraps one mutable text string that the constructor sets.
 */
package app.model;

public class Label {
    public String text;
    public Label(String text){
        this.text = text;
    }
}
