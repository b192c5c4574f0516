/*
 * Empty class that declares no fields or methods of its own.
 */
package app.model;

public class Disconnected {

}
