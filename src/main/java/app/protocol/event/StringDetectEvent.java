/*
 * Event posted by ProgrammerLink for a frame whose payload is longer than four characters,
 * carrying its column, row and text.
 */
package app.protocol.event;

public class StringDetectEvent {
    public int colNumber;
    public int rowNumber;
    public String message;

    public StringDetectEvent(int colNumber, int rowNumber, String message){
        this.colNumber = colNumber;
        this.rowNumber = rowNumber;
        this.message = message;
    }
}
