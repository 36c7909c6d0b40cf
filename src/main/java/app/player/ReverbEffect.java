package app.player;

public final class ReverbEffect extends ChangeTracker {
    public float reverberance;
    public float hfDamping;
    public float roomScale;
    public float preDelay;
    public float wetGain;

    /**
     * Each field starts at 0 and is set only when the argument differs. dirty is false after
     * construction in every case.
     */
    public ReverbEffect(boolean e,float b,float m,float t,float bal,float v)
    {
        super();
        enabled=e;

        if (reverberance!=b)
        {
            reverberance=b;
            if (e)
            {
                dirty=false;
            }
        }

        if (hfDamping!=m)
        {
            hfDamping=m;
            if (e)
            {
                dirty=false;
            }
        }

        if (roomScale!=t)
        {
            roomScale=t;
            if (e)
            {
                dirty=false;
            }
        }

        if (preDelay!=bal)
        {
            preDelay=bal;
            if (e)
            {
                dirty=false;
            }
        }

        if (wetGain!=v)
        {
            wetGain=v;
            if (e)
            {
                dirty=false;
            }
        }

    }
}
