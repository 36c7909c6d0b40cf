/*
 * Holds a reverb setting: the inherited enabled flag plus five float parameters, all set once by
 * the constructor.
 */
package app.player;

public final class ReverbEffect extends ChangeTracker {
    public float reverberance;
    public float hfDamping;
    public float roomScale;
    public float preDelay;
    public float wetGain;

    public ReverbEffect(boolean enabled,float reverberance,float hfDamping,float roomScale,float preDelay,float wetGain)
    {
        super();
        this.enabled=enabled;

        // The fields are still 0 here, so a comparison differs only for a nonzero argument, and a
        // zero leaves its field at 0 either way. dirty is written only when enabled is true and
        // some value differed.
        if (this.reverberance!=reverberance)
        {
            this.reverberance=reverberance;
            if (enabled)
            {
                dirty=false;
            }
        }

        if (this.hfDamping!=hfDamping)
        {
            this.hfDamping=hfDamping;
            if (enabled)
            {
                dirty=false;
            }
        }

        if (this.roomScale!=roomScale)
        {
            this.roomScale=roomScale;
            if (enabled)
            {
                dirty=false;
            }
        }

        if (this.preDelay!=preDelay)
        {
            this.preDelay=preDelay;
            if (enabled)
            {
                dirty=false;
            }
        }

        if (this.wetGain!=wetGain)
        {
            this.wetGain=wetGain;
            if (enabled)
            {
                dirty=false;
            }
        }

    }
}
