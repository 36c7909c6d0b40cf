package app.player;

import android.content.Context;

import com.selvavex.R;

public final class ReplayGainVolume extends GainProcessor {

    public Context context;
    public float gain2;

    public float trackGain;
    public float albumGain;

    public ReplayGainVolume(float g,boolean e,Context c)
    {
        super(g,e);

        context = c;
    }

    @Override
    public final float getGain()
    {
        // When disabled only the replay gain applies. Enabled with gain 2 and gain2 -3, the result
        // is -1.
        if (enabled)
        {
            return gain+gain2;
        }
        return gain2;
    }

    /**
     * Recomputes gain2 from the replay gain mode. NaN track or album gains count as absent, and an
     * unmatched mode leaves 0. Clears dirty.
     */
    public final void updateGain()
    {
        final String mode=AudioSettings.getReplayGainMode(context);

        gain2=0.0f;

        if (mode.equals(MediaUtils.getString(context,R.string.pref_replay_gain_none))) {
            gain2 = 0.0f;
        } else if (mode.equals(MediaUtils.getString(context,R.string.pref_replay_gain_track))) {
            if (!Float.isNaN(trackGain))
            {
                gain2 = trackGain;
            }
        } else if (mode.equals(MediaUtils.getString(context,R.string.pref_replay_gain_album))) {
            if (!Float.isNaN(albumGain))
            {
                gain2 = albumGain;
            }
        } else if (mode.equals(MediaUtils.getString(context,R.string.pref_replay_gain_prefer_track))) {
            if (!Float.isNaN(trackGain))
            {
                gain2 = trackGain;
            } else if (!Float.isNaN(albumGain))
            {
                gain2 = albumGain;
            }
        } else if (mode.equals(MediaUtils.getString(context,R.string.pref_replay_gain_prefer_album))) {
            if (!Float.isNaN(albumGain))
            {
                gain2 = albumGain;
            } else if (!Float.isNaN(trackGain))
            {
                gain2 = trackGain;
            }
        }

        dirty=false;
    }
}
