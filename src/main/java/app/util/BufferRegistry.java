/*
 * Lazy singleton: getInstance builds the single instance on its first call. register accepts any
 * object and returns at once without storing it.
 */
package app.util;

/**
 * Process-wide hook that the links pass each buffer they allocate to. It keeps nothing, like
 * app.util.log.Logger.
 */
public class BufferRegistry {
    private static BufferRegistry instance = null;

    protected BufferRegistry() {
    }

    public static BufferRegistry getInstance() {
        if (instance == null) {
            instance = new BufferRegistry();
        }

        return instance;
    }

    public void register(Object buffer) {

    }
}
