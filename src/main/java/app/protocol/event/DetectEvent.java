/*
 * Event posted by ProgrammerLink for a frame with an empty payload, giving its column, row and
 * quoted flag.
 */
package app.protocol.event;

public class DetectEvent {
    public int colNumber;
    public int rowNumber;
    public boolean quoted;

    public DetectEvent(int colNumber, int rowNumber, boolean quoted){
        this.colNumber = colNumber;
        this.rowNumber = rowNumber;
        this.quoted = quoted;
    }
}
