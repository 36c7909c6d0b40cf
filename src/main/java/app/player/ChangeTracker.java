/*
 * Holds two public flags that subclasses set directly; enabled starts false by Java's default.
 */
package app.player;

import java.util.ArrayList;

/**
 * Common enabled and dirty flags for audio effects; dirty starts false.
 */
public class ChangeTracker {
    public boolean dirty;
    public boolean enabled;

    public ChangeTracker()
    {
        dirty=false;
        new ArrayList<Object>();
    }
}
