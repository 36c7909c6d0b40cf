/*
 * Adds a replay-gain adjustment to GainProcessor's base gain. The adjustment is chosen from the
 * track and album gains by the user's replay gain mode. getGain only reads the cached replayGain,
 * so updateGain must run after trackGain, albumGain or the mode changes. updateGain reads the mode
 * through the stored context.
 */
package app.player;

import android.content.Context;

import com.selvavex.R;

public final class ReplayGainVolume extends GainProcessor {

    public Context context;
    public float replayGain;

    /**
     * Both fields start at 0, not NaN, until they are assigned. Only NaN is treated as a missing
     * value.
     */
    public float trackGain;
    public float albumGain;

    public ReplayGainVolume(float gain,boolean disabled,Context context)
    {
        super(gain,disabled);

        this.context = context;
    }

    @Override
    public final float getGain()
    {
        // When disabled only the replay gain applies. Enabled with gain 2 and replayGain -3, the
        // result is -1.
        if (enabled)
        {
            return gain+replayGain;
        }
        return replayGain;
    }

    /**
     * Recomputes replayGain from the replay gain mode. NaN track or album gains count as absent, and an
     * unmatched mode leaves 0. Clears dirty.
     */
    public final void updateGain()
    {
        final String mode=AudioSettings.getReplayGainMode(context);

        // Reset first, so an unmatched mode or absent gains cannot leave a stale value behind.
        replayGain=0.0f;

        if (mode.equals(MediaUtils.getString(context,R.string.pref_replay_gain_none))) {
            replayGain = 0.0f;
        } else if (mode.equals(MediaUtils.getString(context,R.string.pref_replay_gain_track))) {
            if (!Float.isNaN(trackGain))
            {
                replayGain = trackGain;
            }
        } else if (mode.equals(MediaUtils.getString(context,R.string.pref_replay_gain_album))) {
            if (!Float.isNaN(albumGain))
            {
                replayGain = albumGain;
            }
        } else if (mode.equals(MediaUtils.getString(context,R.string.pref_replay_gain_prefer_track))) {
            // For example, a NaN track gain and an album gain of -4.5 give -4.5.
            if (!Float.isNaN(trackGain))
            {
                replayGain = trackGain;
            } else if (!Float.isNaN(albumGain))
            {
                replayGain = albumGain;
            }
        } else if (mode.equals(MediaUtils.getString(context,R.string.pref_replay_gain_prefer_album))) {
            if (!Float.isNaN(albumGain))
            {
                replayGain = albumGain;
            } else if (!Float.isNaN(trackGain))
            {
                replayGain = trackGain;
            }
        }

        dirty=false;
    }
}
