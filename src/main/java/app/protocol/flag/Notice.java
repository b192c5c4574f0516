/*
 * Empty class that declares no fields or methods of its own.
 */
package app.protocol.flag;

public class Notice {
}
