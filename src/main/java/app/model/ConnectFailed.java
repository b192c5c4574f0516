/*
 * Event posted by ConnectionManager when opening the kit link fails.
 */
package app.model;

/**
 * Has no state; the explicit constructor does nothing beyond the default.
 */
public class ConnectFailed {

    public ConnectFailed() {
    }
}
