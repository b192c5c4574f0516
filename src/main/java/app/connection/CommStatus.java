/*
 * Holds the base status texts indexed by code: entry 0 is success, and entries 1 to 7 each put
 * their own index in the text as the code.
 */
package app.connection;

public class CommStatus {
    protected static final String[] messages = new String[]{
            "Success",
            String.format("Connection error (code %d)", 1),
            String.format("Write error (code %d)", 2),
            String.format("Write timeout (code %d)", 3),
            String.format("Read error (code %d)", 4),
            String.format("Read timeout (code %d)", 5),
            String.format("File access error (code %d)", 6),
            String.format("Operation cancelled by user (code %d)", 7),
    };
}
