/*
 * Provides one logger built on first use. Its log and clear methods have empty bodies, so nothing
 * is recorded.
 */
package app.util.log;

import java.util.LinkedList;

public class Logger {
    private static Logger instance = null;

    protected Logger() {
        LinkedList<Object> buffer = new LinkedList<Object>();
    }

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }

    public void log(Object object) {

    }

    public void clear() {

    }
}
