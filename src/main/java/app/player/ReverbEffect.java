package app.player;

public final class ReverbEffect extends AudioEffect {
    public float bass;
    public float mid;
    public float treble;
    public float balance;
    public float volume;

    /**
     * Each field starts at 0 and is set only when the argument differs. dirty is false after
     * construction in every case.
     */
    public ReverbEffect(boolean e,float b,float m,float t,float bal,float v)
    {
        super();
        enabled=e;

        if (bass!=b)
        {
            bass=b;
            if (e)
            {
                dirty=false;
            }
        }

        if (mid!=m)
        {
            mid=m;
            if (e)
            {
                dirty=false;
            }
        }

        if (treble!=t)
        {
            treble=t;
            if (e)
            {
                dirty=false;
            }
        }

        if (balance!=bal)
        {
            balance=bal;
            if (e)
            {
                dirty=false;
            }
        }

        if (volume!=v)
        {
            volume=v;
            if (e)
            {
                dirty=false;
            }
        }

    }
}
