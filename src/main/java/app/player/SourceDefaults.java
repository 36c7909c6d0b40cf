/*
 * Abstract ThemedActivity base holding DEFAULT_FLAGS, set to 0 in a static block.
 */
package app.player;

public abstract class SourceDefaults
extends ThemedActivity {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }
}
