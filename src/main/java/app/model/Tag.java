/*
 * Holds a single public text string given at construction.
 */
package app.model;

public class Tag {
    public String text;
    public Tag(String text){
        this.text = text;
    }
}
