/*
 * Stores both bounds once in final fields. Nothing here parses or compares them, and either may be
 * null.
 */
package app.param;

/**
 * Allowed range of one setting, kept as text as the settings screen enters it.
 */
public class ParamRange {
    private final String min;
    private final String max;

    public ParamRange(String min, String max) {
        this.min = min;
        this.max = max;
    }
}
