/*
 * Package-visible body fields: kind, padding, reserved and extra values, plus raw bytes.
 */
package app.connection.protocol;

public class Payload {
    byte kind;
    byte padding;
    short reserved;

    short extra;
    byte bytes[];
}
