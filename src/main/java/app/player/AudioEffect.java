package app.player;

import java.util.ArrayList;

/**
 * Common enabled and dirty flags for audio effects; dirty starts false.
 */
public class AudioEffect {
    public boolean dirty;
    public boolean enabled;

    public AudioEffect()
    {
        dirty=false;
        new ArrayList<Object>();
    }
}
