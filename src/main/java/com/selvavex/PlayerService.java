/*
 * Runs the background music-playback service. It owns the playlist (tracks), the queue of entries
 * handed to the audio player, the current index and the resume point, and keeps the notification,
 * home-screen widget, media session and attached activity in step with them. Playlists load
 * asynchronously: enqueueSongs posts a request to the loader thread, which feeds songs back
 * through insertSong, and a load generation number drops songs from a superseded load. Control
 * methods such as play, pause, playNext, previousTrack and playAt change the shared state under
 * the static LOCK and then call the player outside it. The player reports back through
 * dequeueNext, syncWithQueueHead, playPending, removeFromQueue and onPaused, while helper threads
 * run the sleep timer and file deletion.
 */
package com.selvavex;

import app.player.AudioFocusHandler;
import app.player.AudioPlayer;
import app.player.AudioSettings;
import app.player.BookmarkDatabase;
import app.player.CachedEntry;
import app.player.DirectoryListing;
import app.player.ErrorLog;
import app.player.FileInfo;
import app.player.ForegroundServices;
import app.player.HideTimeRunnable;
import app.player.MediaUtils;
import app.player.MetadataDatabase;
import app.player.NaturalSortKey;
import app.player.PlayerBinder;
import app.player.PlaylistLoader;
import app.player.PlaylistState;
import app.player.Scrobbler;
import app.player.SourceConfig;
import app.player.SourceRegistry;
import app.player.StringCipher;
import app.player.TimeDisplayUpdater;
import app.player.Track;
import app.player.TrackChangedRunnable;
import app.player.TrackMeta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * Android service that holds the player state. The static instance field points at the live object
 * from the end of onCreate until stopAndClose clears it.
 */
public class PlayerService extends Service {
    public static PlayerService instance;
    /**
     * Monitor that guards the playlist state (tracks, queue, currentIndex, the resume fields,
     * activity) and the instance field. Most callers of notifyIndexChanged and
     * refreshNotifications already hold it when they call.
     */
    public static Object LOCK = new Object();

    /**
     * Returns null before onCreate has published the service and after stopAndClose has cleared
     * it, so callers must check for null.
     */
    public static PlayerService getInstance() {
        synchronized(LOCK) {
            return instance;
        }
    }
    /**
     * UI that receives position and track updates. It is set and cleared by attachActivity, and
     * every UI post is skipped while it is null.
     */
    public SelvaVex activity;
    public Handler handler;
    public SharedPreferences prefs;
    public AudioPlayer player;
    public FileDeleter fileDeleter;
    public SleepTimer sleepTimer;
    public volatile Scrobbler scrobbler;
    public Random random;
    public PlaylistLoader playlistLoader;
    public volatile AudioFocusHandler focusListener = null;
    public volatile AudioFocusRequest focusRequest = null;
    public android.media.session.MediaSession mediaSession;
    public Notification notification;
    public PendingIntent notifyIntent;
    public NotificationManager notificationManager;
    public AudioManager audioManager;
    /**
     * Track number at which the selected entry of the current load will land. insertSong compares
     * each arriving song's number against it, and removeSongs lowers it by one for each removed
     * track.
     */
    public int selectedLoadIndex;
    /**
     * Entries handed to the player. Empty means nothing is playing or buffering. The head entry is
     * treated as the current one (syncWithQueueHead and playPending point currentIndex at it), and
     * dequeueNext appends the following one.
     */
    public LinkedList<CachedEntry> queue = new LinkedList<>();
    public boolean foreground = false;
    /**
     * While true, refreshNotifications does not save the resume bookmark.
     */
    public boolean playlistLoading = false;
    /**
     * Gate for handleMediaIntent. While it is false, an incoming action only sets it and is not
     * carried out. It is also set when the selected entry of a load arrives, and when the default
     * bookmark turns out to be empty.
     */
    public boolean mediaButtonHandled = false;
    /**
     * Set when playback should start (or continue) once the selected entry arrives. It is cleared
     * on stop and pause.
     */
    public boolean playRequested = false;
    /**
     * Raised by each replacing enqueueSongs. insertSong accepts only songs tagged with the current
     * value.
     */
    public long loadGeneration = 0;
    public List<Track> tracks = new ArrayList<>();
    /**
     * Compared with queueVersion by refreshNotifications: when equal, only the position is saved,
     * and otherwise the whole playlist is saved. queueVersion is raised on every change to the
     * playlist.
     */
    public long savedQueueVersion = 0;
    public long queueVersion = 0;
    /**
     * Index and time last written to the default bookmark. Position-only saves skip the database
     * write when neither has changed.
     */
    public int bookmarkPos = 0;
    public long bookmarkTime = 0;
    /**
     * Set by stopAndClose. It makes saveBookmark ignore the default bookmark from then on.
     */
    public boolean stopping = false;
    /**
     * Pool of track numbers that randomIndex has not yet drawn in this shuffle round.
     */
    public LinkedList shuffleOrder = new LinkedList();
    /**
     * Track that nextIndex last advanced from. previousIndex in shuffle mode returns to it once,
     * then clears it to -1.
     */
    public int lastShuffleIndex = -1;
    public int currentIndex = 0;
    /**
     * True while paused with a saved position. savedPosition holds that position in units where
     * 1,000,000 is one second (see insertSong and applyBookmarkPosition).
     */
    public boolean resumeAvailable = false;
    public boolean headsetPaused = false;
    public boolean callPaused = false;
    /**
     * Position and duration shown on the seek bar, in seconds. -1 means unknown or cleared.
     */
    public int currentPosSec = -1;
    public int currentDurSec = -1;
    public long savedPosition;
    /**
     * True while startPlayback runs with reset set. During that time notifyPositionUi posts
     * nothing.
     */
    public boolean startingPlayback = false;
    /**
     * Time of the last accepted media action, used by handleMediaIntent to ignore repeats.
     */
    public long lastMediaButtonTime = 0;
    public NextReceiver connectivityReceiver;
    public HeadsetReceiver headsetReceiver;
    public PhoneStateReceiver phoneStateReceiver;
    public SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Sort key for a track: artist (or album artist), then album, then disc, then track number,
     * then original list position. Keys are built once in the constructor, so compareTo does no
     * tag reads.
     */
    public static final class TitleComparator
        implements Comparable {
        /**
         * Each tag is read under its TrackMeta lock. Album and track number come from the file
         * tags when those have them, and otherwise from the cue tags. Album artist and disc are
         * read only from the file tags. A null tag leaves its key null, which compareKeys sorts
         * last.
         */
        public TitleComparator(Track track, boolean useAlbumArtist) {
            this.track = track;
            TrackMeta meta = track.fileTags;
            String albumArtist;
            synchronized(meta.lock) {
                albumArtist = meta.albumArtist;
            }
            String artist = track.getFileArtist();
            meta = track.fileTags;
            String fileAlbum;
            synchronized(meta.lock) {
                fileAlbum = meta.album;
            }
            String album;
            if (fileAlbum != null) {
                meta = track.fileTags;
                synchronized(meta.lock) {
                    album = meta.album;
                }
            }
            else {
                meta = track.cueTags;
                synchronized(meta.lock) {
                    album = meta.album;
                }
            }
            meta = track.fileTags;
            String disc;
            synchronized(meta.lock) {
                disc = meta.disc;
            }
            meta = track.fileTags;
            String fileTrackNumber;
            synchronized(meta.lock) {
                fileTrackNumber = meta.track;
            }
            String trackNumber;
            if (fileTrackNumber != null) {
                meta = track.fileTags;
                synchronized(meta.lock) {
                    trackNumber = meta.track;
                }
            }
            else {
                meta = track.cueTags;
                synchronized(meta.lock) {
                    trackNumber = meta.track;
                }
            }
            // Album artist is used only when requested and present; otherwise the file artist is
            // used. If both are null the artist key stays null.
            if (useAlbumArtist && albumArtist != null)
                artistKey = MediaUtils.collationKey(albumArtist);
            else if (artist != null)
                artistKey = MediaUtils.collationKey(artist);
            if (album != null)
                albumKey = MediaUtils.collationKey(album);
            // Disc and track number each get both a collation key and a NaturalSortKey. compareTo
            // uses the natural key when both sides have one and falls back to the collation key
            // otherwise.
            if (disc != null) {
                discKey = MediaUtils.collationKey(disc);
                discSort = new NaturalSortKey(disc);
            }

            if (trackNumber != null) {
                trackKey = MediaUtils.collationKey(trackNumber);
                trackSort = new NaturalSortKey(trackNumber);
            }
        }

        public CollationKey albumKey;
        public CollationKey artistKey;
        public CollationKey discKey;
        public NaturalSortKey discSort;
        public CollationKey trackKey;
        public NaturalSortKey trackSort;
        public Track track;

        // Missing keys sort after present ones
        public static int compareKeys(CollationKey key1, CollationKey key2) {
            if (key1 == null) {
                if (key2 == null)
                    return 0;
                else
                    return 1;
            }
            // Example: a present key against a null one gives -1, so the track that has the tag
            // comes first.
            if (key2 == null)
                return -1;
            return key1.compareTo(key2);
        }

        @Override
        public int compareTo(Object other) {
            TitleComparator o = (TitleComparator)other;
            int res;
            res = compareKeys(artistKey, o.artistKey);
            if (res == 0) {
                res = compareKeys(albumKey, o.albumKey);
                if (res == 0) {
                    if (discSort != null && o.discSort != null)
                        res = discSort.compareTo(o.discSort);
                    else
                        res = compareKeys(discKey, o.discKey);
                    if (res == 0) {
                        if (trackSort != null && o.trackSort != null)
                            res = trackSort.compareTo(o.trackSort);
                        else
                            res = compareKeys(trackKey, o.trackKey);
                        if (res == 0)
                            res = track.listIndex - o.track.listIndex;
                    }
                }
            }
            return res;
        }
    }

    /**
     * Orders tracks by the collation key of their display name from getName. There is no
     * tie-break, so equal names compare as 0.
     */
    public static final class ArtistComparator
        implements Comparable {
        public ArtistComparator(PlayerService service, Track info, SharedPreferences prefs) {
            track = info;
            key = MediaUtils.collationKey(info.getName(service, prefs));
        }

        public CollationKey key;
        public Track track;

        @Override
        public int compareTo(Object other) {
            ArtistComparator o = (ArtistComparator)other;
            return key.compareTo(o.key);
        }
    }

    /**
     * Orders tracks by the collation key of their path. Equal paths are ordered by listIndex,
     * which keeps cue entries of one file in list order.
     */
    public static final class AlbumComparator
        implements Comparable {
        public AlbumComparator(Track info) {
            track = info;
            key = MediaUtils.collationKey(info.path);
        }

        public CollationKey key;
        public Track track;

        @Override
        public int compareTo(Object other) {
            AlbumComparator o = (AlbumComparator)other;
            int res = key.compareTo(o.key);
            if (res == 0)
                res = track.listIndex - o.track.listIndex;
            return res;
        }
    }

    /**
     * Converts a playlist track into the row stored in a bookmark. Artist and title come from the
     * cue tags, and the start and end offsets and listIndex are kept.
     */
    public static FileInfo toBookmarkItem(Track track) {
        return new FileInfo(track.path, track.cueTags.getArtist(), track.cueTags.getTitle(), track.startOffset, track.endOffset, track.listIndex);
    }

    /**
     * Returns the index to play after idx according to the shuffle and repeat preferences, or -1
     * when playback should end. Shuffle takes precedence over repeat. With 5 tracks and idx 4: no
     * repeat gives -1, repeat type 0 wraps to 0, and repeat type 1 repeats 4. idx is also recorded
     * so that previousIndex can step back.
     */
    public int nextIndex(int idx) {
        lastShuffleIndex = idx;
        boolean shuffle = prefs.getBoolean("pref_shuffle", false);
        boolean repeat = prefs.getBoolean("pref_repeat", false);
        int count = tracks.size();
        if (shuffle)
            return randomIndex(idx, count);
        else if (repeat) {
            int repeatType = prefs.getInt("pref_repeat_type", 0);
            if (repeatType == 1)
                return idx;
            if (idx == count - 1)
                return 0;
            return idx + 1;
        }
        else {
            if (idx + 1 < count)
                return idx + 1;
            return -1;
        }
    }

    /**
     * Mirror of nextIndex. In shuffle mode it first returns the track nextIndex last left, when
     * that is still in range and differs from idx, and otherwise draws at random. The finally
     * block clears lastShuffleIndex on every path, so a second previous in a row draws randomly.
     * Example: next went 2→7; previous from 7 returns 2, and previous again is random.
     */
    public int previousIndex(int idx) {
        try {
            boolean shuffle = prefs.getBoolean("pref_shuffle", false);
            boolean repeat = prefs.getBoolean("pref_repeat", false);
            int count = tracks.size();
            if (shuffle) {
                if (lastShuffleIndex >= 0 && lastShuffleIndex < count && idx != lastShuffleIndex)
                    return lastShuffleIndex;
                return randomIndex(idx, count);
            }
            else if (repeat) {
                int repeatType = prefs.getInt("pref_repeat_type", 0);
                if (repeatType == 1)
                    return idx;
                if (idx == 0)
                    return count - 1;
                return idx - 1;
            }
            else {
                if (idx > 0)
                    return idx - 1;
                return -1;
            }
        }
        finally {
            lastShuffleIndex = -1;
        }
    }

    /**
     * Draws without replacement from shuffleOrder. When the pool is empty it is refilled with
     * every index except idx; otherwise idx is removed so the current track is not drawn again.
     * Example: count 4, idx 2 and an empty pool give [0, 1, 3], and one is removed at random. A
     * drawn number out of range, or a pool that empties after removing idx, falls back to a
     * uniform draw other than idx.
     */
    public int randomIndex(int idx, int count) {
        if (count == 1)
            return 0;
        else {
            int offset;
            if (shuffleOrder.isEmpty()) {
                for(offset = 0; offset < count; offset ++) {
                    if (offset != idx)
                        shuffleOrder.add(offset);
                }
            }
            else
                shuffleOrder.remove(Integer.valueOf(idx));
            if (!shuffleOrder.isEmpty()) {
                offset = random.nextInt(shuffleOrder.size());
                Object val = shuffleOrder.remove(offset);
                int res;
                res = (Integer)val;
                if (res >= 0 && res < count)
                    return res;
            }
            // Terminates because the single-track case returned earlier, so at least one value
            // differs from idx.
            for(;;) {
                offset = random.nextInt(count);
                if (offset != idx)
                    return offset;
            }
        }
    }

    /**
     * Clears the play request, pause flags and locks. If something is queued or resumable it also
     * clears the queue and the resume point and resets the position. The player is told to stop
     * only when entries were actually queued. When playback was merely paused (resumable), the
     * method returns before stopPlayback because the player has nothing running. An empty playlist
     * or an idle state also returns early.
     */
    public void stopAndReset(boolean callerRefreshes) {
        boolean resumePlayback;
        synchronized(LOCK) {
            playRequested = false;
            headsetPaused = false;
            callPaused = false;
            releaseWifiLock();
            releaseWakeLock();
            if (tracks.size() == 0)
                return;
            // Captured before resumeAvailable is cleared below, so the decision after the block
            // still knows whether playback was only paused.
            resumePlayback = resumeAvailable;
            if (queue.isEmpty() && !resumeAvailable)
                return;
            Track currentItem = tracks.get(currentIndex);
            currentItem.setOverrideTitle(null);
            clearQueue();
            resumeAvailable = false;
            currentPosSec = -1;
            currentDurSec = -1;
            notifyIndexChanged();
            // With callerRefreshes true the caller refreshes the seek bar and notification itself after
            // choosing the next track.
            if (!callerRefreshes) {
                notifyPositionUi();
                updateNotification();
            }
            if (resumePlayback)
                return;
        }
        player.stopPlayback(true, false);
    }

    /**
     * The timer thread is created on first use only; later calls just re-arm it under its lock.
     * Calling again while running restarts the countdown with the new duration. A non-positive
     * duration returns without touching the timer, so it neither cancels nor changes a running
     * countdown.
     */
    public void startSleepTimer(long millis) {
        SleepTimer timer = sleepTimer;
        if (millis <= 0)
            return;
        synchronized(timer.lock) {
            if (!timer.threadStarted) {
                timer.threadStarted = true;
                new Thread(timer).start();
            }
            timer.durationMillis = millis;
            timer.startTime = System.currentTimeMillis();
            timer.active = true;
            timer.lock.notifyAll();
        }
    }

    /**
     * Saves to the default bookmark, which has an empty name. When the playlist is empty, a full
     * save clears that bookmark instead, and a position-only save does nothing.
     */
    public void saveResumePosition(boolean positionOnly) {
        boolean exists;
        synchronized(LOCK) {
            exists = tracks.size() > 0;
        }
        if (exists)
            saveBookmark("", positionOnly);
        else if (!positionOnly)
            bookmarkDb.clearBookmark("");
    }

    /**
     * Stores the selected entry and its position into info. The lastModified field carries the
     * saved playback position here. It does nothing when index is negative or currentIndex is out
     * of range. The time is kept only when keepTime is set and the current track hasTags().
     * Example: not resumable and currentPosSec 75 gives 75,000,000; with resumeAvailable set,
     * savedPosition is copied instead.
     */
    public void applyBookmarkPosition(DirectoryListing info, int index, boolean keepTime) {
        int count = tracks.size();
        if (index >= 0) {
            int current = currentIndex;
            if (current < count) {
                Track currentItem = tracks.get(current);
                info.selectedIndex = index;
                if (keepTime && currentItem.hasTags()) {
                    if (resumeAvailable)
                        info.lastModified = savedPosition;
                    else {
                        int posSec = currentPosSec;
                        if (posSec >= 0)
                            info.lastModified = posSec * 1000000L;
                        else
                            info.lastModified = 0L;
                    }
                }
                else
                    info.lastModified = 0L;
            }
        }
    }

    public void saveBookmark(String name, boolean positionOnly) {
        DirectoryListing info = new DirectoryListing();
        boolean skippedExternal = false;
        synchronized(LOCK) {
            boolean isDefault = "".equals(name);
            if (isDefault && stopping)
                return;
            int selected;
            if (positionOnly) {
                if (tracks.isEmpty() || tracks.get(currentIndex).path.startsWith("content://"))
                    return;
                // The current track's place among the saved entries, which leave out external ones.
                selected = 0;
                for(int idx = 0; idx < currentIndex; idx ++)
                    if (!tracks.get(idx).path.startsWith("content://"))
                        selected ++;
            }
            else {
                int count = tracks.size();
                selected = -1;
                int pos = 0;
                for(int idx = 0; idx < count; idx ++) {
                    Track track = tracks.get(idx);
                    if (!track.path.startsWith("content://")) {
                        info.entries.add(toBookmarkItem(track));
                        if (idx == currentIndex)
                            selected = pos;
                        pos ++;
                    }
                    else if (!isDefault)
                        skippedExternal = true;
                }
            }
            // The default bookmark keeps the playback time only when the audiobook-exit preference
            // is on. Named bookmarks keep it unless the audiobook-bookmark preference is off. If
            // the current track was left out (selected -1), no position is stored.
            if (selected >= 0 && isDefault)
                applyBookmarkPosition(info, selected, prefs.getBoolean("pref_audiobook_mode_exit", false));
            else if (selected >= 0 && prefs.getBoolean("pref_audiobook_mode_bookmark", true))
                applyBookmarkPosition(info, selected, true);
            else
                applyBookmarkPosition(info, -1, false);
        }
        if (positionOnly) {
            // Skipping unchanged values avoids a database write on every notification refresh.
            if (info.selectedIndex != bookmarkPos || info.lastModified != bookmarkTime) {
                BookmarkDatabase db = bookmarkDb;
                int index = info.selectedIndex;
                long time = info.lastModified;
                synchronized(db.lock) {
                    try {
                        SQLiteDatabase database = db.getWritableDatabase();
                        try {
                            database.update("bookmark_names", BookmarkDatabase.bookmarkValues(index, "", time), "`name` = ?", new String[]{""});
                        }
                        finally {
                            database.close();
                        }
                    }
                    catch (Throwable err) {
                        db.reportError(err);
                    }
                }
                bookmarkPos = info.selectedIndex;
                bookmarkTime = info.lastModified;
            }
        }
        else {
            // skippedExternal can be true only for named bookmarks, so saving the default bookmark
            // never shows this toast.
            if (skippedExternal)
                Toast.makeText(this, "Externally added songs can't be bookmarked", Toast.LENGTH_SHORT).show();
            bookmarkDb.save(name, info);
        }
    }

    /**
     * Tears the service down: it stops playback, empties the playlist, leaves the foreground,
     * releases audio focus, the media session and the receivers, tells both helper threads to
     * stop, and unpublishes the instance. Everything runs in one try, so an exception in any step
     * is logged and skips all the steps after it.
     */
    public void stopAndClose() {
        try {
            // Must run before stopping is set: saveBookmark ignores the default bookmark once
            // stopping is true. That keeps the empty playlist left by the steps below from
            // overwriting it.
            saveResumePosition(false);
            stopping = true;
            stopAndReset(false);
            synchronized(LOCK) {
                shuffleOrder.clear();
                tracks.clear();
                // With the playlist now empty this only redraws the widget in its idle Play state.
                refreshNotifications(false, false, true);
                if (foreground) {
                    stopForeground(true);
                    foreground = false;
                }
            }
            abandonAudioFocus();
            mediaSession.release();
            unregisterReceiver(connectivityReceiver);
            unregisterReceiver(headsetReceiver);
            unregisterReceiver(phoneStateReceiver);
            FileDeleter deleter = fileDeleter;
            synchronized(deleter.lock) {
                // A null pending list is the FileDeleter's signal to exit. It also makes
                // removeSongs stop queuing further deletions.
                deleter.pending = null;
                deleter.lock.notifyAll();
            }
            SleepTimer timer = sleepTimer;
            synchronized(timer.lock) {
                timer.active = false;
                // Clearing active ends any countdown loop. stopRequested then makes the waiting
                // timer thread leave its outer loop.
                timer.stopRequested = true;
                timer.lock.notifyAll();
            }
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
            synchronized(LOCK) {
                instance = null;
            }
        }
        catch (Throwable err) {
            ErrorLog.log(err);
        }
    }
    /**
     * Wake-lock flag sets taken from preferences. The remote set is used while any track is not
     * local (hasRemoteTracks); wakeLockFlags records which set the held lock was created with.
     */
    public int localWakeLockFlags;
    public int remoteWakeLockFlags;
    public WifiManager.WifiLock wifiLock = null;
    public PowerManager.WakeLock wakeLock = null;
    public int wakeLockFlags = 0;
    public boolean hasRemoteTracks = false;

    /**
     * Does nothing when a lock is already held. If creation or acquire throws, the field is reset
     * to null so a later call can try again.
     */
    public void acquireWifiLock() {
        if (wifiLock == null) {
            try {
                WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SelvaVex");
                wifiLock.acquire();
            }
            catch (Throwable err) {
                wifiLock = null;
            }
        }
    }

    /**
     * The field is cleared only after a successful release. If release throws, the lock stays
     * referenced and the error is logged.
     */
    public void releaseWifiLock() {
        if (wifiLock != null) {
            try {
                wifiLock.release();
                wifiLock = null;
            }
            catch (Throwable err) {
                ErrorLog.log(err);
            }
        }
    }

    /**
     * Picks the flag set for local or remote playback. A held lock created with different flags is
     * released and recreated, for example when the first remote track joins a local-only playlist.
     * A flag value of 0 means no wake lock is taken.
     */
    public void acquireWakeLock() {
        int flags;
        if (hasRemoteTracks)
            flags = remoteWakeLockFlags;
        else
            flags = localWakeLockFlags;
        if (wakeLockFlags != flags)
            releaseWakeLock();
        if (wakeLock == null && flags != 0) {
            try {
                PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(flags, "SelvaVex:wakelock");
                wakeLock.acquire();
                wakeLockFlags = flags;
            }
            catch (Throwable err) {
                wakeLock = null;
            }
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.release();
                wakeLock = null;
            }
            catch (Throwable err) {
                ErrorLog.log(err);
            }
        }
    }

    /**
     * On API 26 and later, builds an AudioFocusRequest with media usage, music content type and
     * delayed gain allowed, and pausing when ducked follows a preference. The request is kept in
     * focusRequest because abandoning focus needs the same object. It returns AudioManager's
     * result code.
     */
    public int requestAudioFocus(AudioFocusHandler listener) {
        if (Build.VERSION.SDK_INT >= 26) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAcceptsDelayedFocusGain(true).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(listener)
                .setWillPauseWhenDucked(prefs.getBoolean("pref_audio_focus_pause", false))
                .build();
            return audioManager.requestAudioFocus(focusRequest);
        }
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Does nothing unless focusListener is set, which requestFocus does only after focus was
     * granted.
     */
    public void abandonAudioFocus() {
        try {
            if (focusListener != null) {
                if (Build.VERSION.SDK_INT >= 26) {
                    ForegroundServices.abandonFocus(audioManager, focusRequest);
                    focusRequest = null;
                }
                else
                    audioManager.abandonAudioFocus(focusListener);
                focusListener = null;
            }
        }
        catch (Throwable err) {
            ErrorLog.log(err);
        }
    }

    /**
     * Every such PendingIntent uses request code 0. They stay distinct because intent matching
     * compares actions, and each caller passes a different one.
     */
    public static PendingIntent servicePendingIntent(Context context, Intent intent) {
        // Since API 21 a service can only be started by an explicit intent, so the action goes to
        // this class.
        intent.setClass(context, PlayerService.class);
        if (Build.VERSION.SDK_INT >= 26)
            return ForegroundServices.getForegroundPendingIntent(context, intent, MediaUtils.pendingIntentFlags(false));
        return PendingIntent.getService(context, 0, intent, MediaUtils.pendingIntentFlags(false));
    }

    /**
     * Builds the widget's views. With a null manager it updates every instance of WidgetProvider,
     * using the given play action, icon and description. With a manager it updates only the listed
     * ids and forces the idle Play state.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Intent playIntent, int playIcon, String playDesc, String playText) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        PendingIntent openAppIntent = PendingIntent.getActivity(context, 0, new Intent(context, SelvaVex.class), MediaUtils.pendingIntentFlags(false));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean holo = prefs.getBoolean("pref_widget_holo", true);
        views.setTextViewText(R.id.widget_text, playText);
        views.setOnClickPendingIntent(R.id.widget_text, openAppIntent);
        views.setOnClickPendingIntent(R.id.widget_button_next, servicePendingIntent(context, new Intent("com.selvavex.NEXT")));
        views.setOnClickPendingIntent(R.id.widget_button_prev, servicePendingIntent(context, new Intent("com.selvavex.PREV")));
        if (prefs.getBoolean("pref_widget_prev", true)) {
            views.setImageViewResource(R.id.widget_button_prev, holo ? R.drawable.rew_button_holo : R.drawable.rew_button);
            views.setViewVisibility(R.id.widget_button_prev, View.VISIBLE);
        }
        else
            views.setViewVisibility(R.id.widget_button_prev, View.GONE);
        if (prefs.getBoolean("pref_widget_next", true)) {
            views.setImageViewResource(R.id.widget_button_next, holo ? R.drawable.fwd_button_holo : R.drawable.fwd_button);
            views.setViewVisibility(R.id.widget_button_next, View.VISIBLE);
        }
        else
            views.setViewVisibility(R.id.widget_button_next, View.GONE);

        // With an explicit widget manager the play button is shown in its idle state
        if (appWidgetManager != null) {
            playIntent = new Intent("com.selvavex.PLAY");
            playIcon = R.drawable.play_button;
            playDesc = "Play";
        }
        views.setOnClickPendingIntent(R.id.widget_button_play_stop, servicePendingIntent(context, playIntent));
        // Under the holo style, any icon that is neither the play nor the pause drawable is shown
        // as the holo stop icon.
        if (holo) {
            if (playIcon == R.drawable.play_button)
                playIcon = R.drawable.play_button_holo;
            else if (playIcon == R.drawable.pause_button)
                playIcon = R.drawable.pause_button_holo;
            else
                playIcon = R.drawable.stop_button_holo;
        }
        views.setImageViewResource(R.id.widget_button_play_stop, playIcon);
        views.setContentDescription(R.id.widget_button_play_stop, playDesc);
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            appWidgetManager.updateAppWidget(thisWidget, views);
        }
        else
            appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
    public volatile BookmarkDatabase bookmarkDb;
    public volatile MetadataDatabase metadataDatabase;

    /**
     * Sets up, in order: the notification, the stored sources, the worker threads, the broadcast
     * receivers, the media session, network timeouts, the published instance with its wake-lock
     * flags, the default bookmark load and the preference listener. The playlist loader thread is
     * started before loadBookmark posts its request to it.
     */
    @Override
    public void onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        handler = new Handler();
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("SelvaVex", "SelvaVex", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder = new Notification.Builder(this, channel.getId());
        }
        else
            notificationBuilder = new Notification.Builder(this);
        // The base notification is ongoing and publicly visible. Its standard content view is
        // inspected below and then replaced by the custom layout.
        notification = notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .getNotification();
        notifyIntent = PendingIntent.getActivity(this, 0, new Intent(this, SelvaVex.class), MediaUtils.pendingIntentFlags(false));
        boolean hasImageBg = false;
        int imageBg = -1;
        try {
            // Take the icon background color from the default notification layout
            LinearLayout dummyContainer = new LinearLayout(this);
            // If any cast or lookup in this chain fails, the error is logged and the custom layout
            // keeps its own background.
            View view = notification.contentView.apply(this, dummyContainer);
            ImageView img = (ImageView)((ViewGroup)view).getChildAt(0);
            ColorDrawable imgBg = (ColorDrawable)img.getBackground();
            imageBg = imgBg.getColor();
            hasImageBg = true;
        }
        catch (Throwable err) {
            ErrorLog.log(err);
        }
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification);
        if (hasImageBg)
            views.setInt(R.id.notificationImage, "setBackgroundColor", imageBg);
        views.setTextViewText(R.id.notificationTitle, "SelvaVex");
        // The three buttons share request code 0 but carry different actions, so each gets its own
        // PendingIntent.
        views.setOnClickPendingIntent(R.id.notificationNext, PendingIntent.getService(this, 0, new Intent("com.selvavex.NEXT").setClass(this, PlayerService.class), MediaUtils.pendingIntentFlags(false)));
        views.setOnClickPendingIntent(R.id.notificationPrev, PendingIntent.getService(this, 0, new Intent("com.selvavex.PREV").setClass(this, PlayerService.class), MediaUtils.pendingIntentFlags(false)));
        views.setOnClickPendingIntent(R.id.notificationExit, PendingIntent.getService(this, 0, new Intent("com.selvavex.EXIT").setClass(this, PlayerService.class), MediaUtils.pendingIntentFlags(false)));
        notification.contentView = views;
        notification.contentIntent = notifyIntent;
        bookmarkDb = new BookmarkDatabase(this);
        metadataDatabase = new MetadataDatabase(this);
        BookmarkDatabase db = bookmarkDb;
        // Columns are read by position 0 to 6 from the filesystem table and keyed by source name.
        // A database error is reported and leaves the map empty or partly filled. The map then
        // replaces the registry's sources as a whole.
        TreeMap<String, SourceConfig> sources;
        synchronized(db.lock) {
            sources = new TreeMap<>();
            try {
                SQLiteDatabase database = db.getReadableDatabase();
                try {
                    Cursor cursor = database.query("filesystem", null, null, null, null, null, null);
                    try {
                        while (cursor.moveToNext()) {
                            String sourceName = cursor.getString(0);
                            int type = cursor.getInt(1);
                            String host = cursor.getString(2);
                            String username = cursor.getString(3);
                            String password = cursor.getString(4);
                            String domain = cursor.getString(5);
                            String root = cursor.getString(6);
                            // Sources of type 1 and 5 store this column encoded
                            if (password != null && (type == 1 || type == 5))
                                password = StringCipher.instance.decrypt(password);
                            SourceConfig config = new SourceConfig(type, host, username, password, domain, root);
                            sources.put(sourceName, config);
                        }
                    }
                    finally {
                        cursor.close();
                    }
                }
                finally {
                    database.close();
                }
            }
            catch (Throwable err) {
                db.reportError(err);
            }
        }
        synchronized(SourceRegistry.instance) {
            SourceRegistry.instance.sources = sources;
        }
        // The player, file deleter, scrobbler and playlist loader each run on their own thread.
        // The sleep-timer thread is started later by startSleepTimer.
        player = new AudioPlayer(this);
        new Thread(player).start();
        fileDeleter = new FileDeleter();
        new Thread(fileDeleter).start();
        sleepTimer = new SleepTimer();
        scrobbler = new Scrobbler(this, bookmarkDb);
        new Thread(scrobbler).start();
        // Sends any scrobbles left over from an earlier run. NextReceiver repeats this whenever
        // connectivity returns.
        scrobbler.flush();
        connectivityReceiver = new NextReceiver();
        headsetReceiver = new HeadsetReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        IntentFilter filter;
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneStateReceiver, filter);
        random = new Random();
        playlistLoader = new PlaylistLoader(this, prefs);
        new Thread(playlistLoader).start();

        // Hardware media buttons are converted by buildMediaKeyIntent into the same action intents
        // that the widget and notification use, and go through handleMediaIntent. Keys it cannot
        // convert are reported as unhandled.
        mediaSession = new android.media.session.MediaSession(this, "SelvaVex");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                Intent actionIntent = MediaButtonReceiver.buildMediaKeyIntent(PlayerService.this, intent);
                if (actionIntent != null) {
                    handleMediaIntent(actionIntent);
                    return true;
                }
                return false;
            }
        });
        mediaSession.setActive(true);

        // Network timeouts in seconds, default 30, are copied into AudioSettings' static fields
        // under its lock.
        int connectTimeout = prefs.getInt("pref_network_connect_timeout", 30);
        int readTimeout = prefs.getInt("pref_network_read_timeout", 30);
        synchronized(AudioSettings.lock) {
            AudioSettings.connectTimeoutSec = connectTimeout;
            AudioSettings.readTimeoutSec = readTimeout;
        }
        synchronized(LOCK) {
            instance = this;
            updateNotification();
            // An explicit integer preference wins. Without it, the dimmer switch picks a
            // screen-dim lock, and otherwise a partial wake lock is used. The local and remote
            // sets are resolved the same way.
            int flags = prefs.contains("pref_local_power_manager") ? prefs.getInt("pref_local_power_manager", PowerManager.PARTIAL_WAKE_LOCK)
                : prefs.getBoolean("pref_dimmer", false) ? PowerManager.SCREEN_DIM_WAKE_LOCK : PowerManager.PARTIAL_WAKE_LOCK;
            localWakeLockFlags = flags;
            flags = prefs.contains("pref_remote_power_manager") ? prefs.getInt("pref_remote_power_manager", PowerManager.PARTIAL_WAKE_LOCK)
                : prefs.getBoolean("pref_dimmer", false) ? PowerManager.SCREEN_DIM_WAKE_LOCK : PowerManager.PARTIAL_WAKE_LOCK;
            remoteWakeLockFlags = flags;
        }
        // The stored exit position becomes loadBookmark's fallback selected index when the default
        // bookmark has none.
        int exitPosition = prefs.getInt("pref_exit_position", 0);
        // playNow is false, so this appends to the empty playlist without a stop and without
        // requesting playback.
        loadBookmark("", 0, exitPosition, false);
        // Every change is first forwarded to the player. Then only the affected output is
        // refreshed: the notification, the widget, or all track names when the naming format
        // changes. For wake-lock preferences the new flags are stored and the lock is swapped
        // while something is queued.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                player.onPreferenceChanged(prefs, key);
                if ("pref_notification_holo".equals(key) ||
                    "pref_notification_icon".equals(key) ||
                    "pref_notification_prev".equals(key) ||
                    "pref_notification_next".equals(key) ||
                    "pref_notification_exit".equals(key)) {
                    synchronized(LOCK) {
                        refreshNotifications(true, false, false);
                    }
                }
                else if ("pref_widget_holo".equals(key) ||
                    "pref_widget_prev".equals(key) ||
                    "pref_widget_next".equals(key)) {
                    synchronized(LOCK) {
                        refreshNotifications(false, false, true);
                    }
                }
                else if ("pref_track_format_type".equals(key) ||
                    ("pref_track_format".equals(key) && prefs.getInt("pref_track_format_type", 0) == 2)) {
                    synchronized(LOCK) {
                        for(Track track: tracks) {
                            track.clearCachedName();
                        }
                        notifyIndexChanged();
                        updateNotification();
                    }
                }
                else if ("pref_local_power_manager".equals(key)) {
                    synchronized(LOCK) {
                        localWakeLockFlags = prefs.getInt(key, PowerManager.PARTIAL_WAKE_LOCK);
                        if (!queue.isEmpty())
                            acquireWakeLock();
                    }
                }
                else if ("pref_remote_power_manager".equals(key)) {
                    synchronized(LOCK) {
                        remoteWakeLockFlags = prefs.getInt(key, PowerManager.PARTIAL_WAKE_LOCK);
                        if (!queue.isEmpty())
                            acquireWakeLock();
                    }
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onDestroy() {
        stopAndClose();
        super.onDestroy();
    }

    /**
     * Media actions arriving within the ignore interval (default 500 ms) of the last accepted one
     * are dropped, and 0 disables this check. Example: actions at 1000 and 1300 ms give the second
     * a gap of 300, so it is ignored. An intent with no action never moves the timestamp. The
     * first action seen while mediaButtonHandled is false is swallowed, except that PLAY sets
     * playRequested so the pending load starts playback.
     */
    public void handleMediaIntent(Intent intent) {
        String action;
        if (intent != null)
            action = intent.getAction();
        else
            action = null;
        long time = System.currentTimeMillis();
        long ignoreInterval = prefs.getInt("pref_media_button_ignore_time", 500);
        if (ignoreInterval == 0 || time - lastMediaButtonTime > ignoreInterval) {
            if (action != null)
                lastMediaButtonTime = time;
            boolean alreadyHandled;
            synchronized(LOCK) {
                alreadyHandled = mediaButtonHandled;
                if (!alreadyHandled) {
                    mediaButtonHandled = true;
                    if ("com.selvavex.PLAY".equals(action))
                        playRequested = true;
                }
            }
            if (alreadyHandled) {
                if ("com.selvavex.PLAY".equals(action))
                    PlayerService.this.play();
                else if ("com.selvavex.PAUSE".equals(action))
                    PlayerService.this.pause();
                else if ("com.selvavex.STOP".equals(action))
                    stopAndReset(false);
                else if ("com.selvavex.NEXT".equals(action))
                    PlayerService.this.playNext();
                else if ("com.selvavex.PREV".equals(action))
                    PlayerService.this.previousTrack();
                else if ("com.selvavex.PLAY_PAUSE".equals(action)) {
                    // An empty queue counts as not playing, and that includes the paused state, so
                    // PLAY_PAUSE plays in that case.
                    boolean playing;
                    synchronized(LOCK) {
                        playing = !PlayerService.this.queue.isEmpty();
                    }
                    if (!playing)
                        PlayerService.this.play();
                    else
                        PlayerService.this.pause();
                }
                else if ("com.selvavex.EXIT".equals(action)) {
                    synchronized(LOCK) {
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                    stopAndClose();
                    stopService(new Intent(PlayerService.this, PlayerService.class));
                    try {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    catch (Throwable err) {
                        ErrorLog.log(err);
                    }
                }
            }
        }
    }

    /**
     * The intent can be null when the system restarts a sticky service. handleMediaIntent treats
     * that as having no action. From API 34 the service is not restarted after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleMediaIntent(intent);
        if (Build.VERSION.SDK_INT >= 34)
            return Service.START_NOT_STICKY;
        return Service.START_STICKY;
    }

    /**
     * A fresh binder is created for every bind request.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new PlayerBinder(this);
    }

    /**
     * Loads a named bookmark: the row in bookmark_names gives its id, selected index and time, and
     * its entries are read in position order. Entries with a null start_time are built with the
     * three-argument FileInfo constructor, without offsets or cue position. The listing is then
     * passed to enqueueSongs, with playNow deciding whether it replaces the playlist.
     */
    public ArrayList loadBookmark(String name, int offset, int pos, boolean playNow) {
        BookmarkDatabase db = bookmarkDb;
        DirectoryListing info;
        synchronized(db.lock) {
            info = new DirectoryListing();
            List<FileInfo> entries = info.entries;
            try {
                SQLiteDatabase database = db.getReadableDatabase();
                try {
                    Cursor cursor = database.query("bookmark_names", new String[]{"id", "current", "time"},
                        "`name` = ?", new String[]{name}, null, null, null);
                    String nameId = null;
                    try {
                        if (cursor.moveToFirst()) {
                            nameId = Integer.toString(cursor.getInt(0));
                            // A null current column means the bookmark has no stored selection, so
                            // the listing keeps its default selectedIndex.
                            if (!cursor.isNull(1)) {
                                info.selectedIndex = cursor.getInt(1);
                                info.lastModified = cursor.getLong(2);
                            }
                        }
                    }
                    finally {
                        cursor.close();
                    }
                    if (nameId != null) {
                        Cursor entryCursor = database.query("bookmarks",
                            new String[]{"file", "artist", "title", "start_time", "end_time", "cue_position"},
                            "`name_id`= ?", new String[]{nameId}, null, null, "`position`");
                        try {
                            while (entryCursor.moveToNext()) {
                                if (entryCursor.isNull(3)) {
                                    entries.add(new FileInfo(entryCursor.getString(0), entryCursor.getString(1), entryCursor.getString(2)));
                                    continue;
                                }
                                entries.add(new FileInfo(entryCursor.getString(0), entryCursor.getString(1), entryCursor.getString(2),
                                    entryCursor.getLong(3), entryCursor.getLong(4), entryCursor.getInt(5)));
                            }
                        }
                        finally {
                            entryCursor.close();
                        }
                    }
                }
                finally {
                    database.close();
                }
            }
            catch (Throwable err) {
                db.reportError(err);
            }
        }
        // Example: no stored selection and pos 3 select entry 3 at time 0.
        if (info.selectedIndex < 0 && pos > 0) {
            info.selectedIndex = pos;
            info.lastModified = 0;
        }
        // For the default bookmark the loaded index and time become the baseline for later
        // position-only saves. An empty bookmark sets mediaButtonHandled at once, because no
        // selected entry will arrive to set it.
        if ("".equals(name)) {
            bookmarkPos = info.selectedIndex;
            bookmarkTime = info.lastModified;
            if (info.entries.size() == 0) {
                synchronized(LOCK) {
                    mediaButtonHandled = true;
                }
            }
        }
        return enqueueSongs(null, null, info, playNow, offset);
    }

    /**
     * When replacing, the first offset tracks are dropped and the rest are kept, renumbered from
     * 0. The loaded songs are appended after them. Example: 5 tracks and offset 2 return [1, 0],
     * the dropped indexes in descending order, and tracks 2 to 4 become 0 to 2. When appending,
     * nothing is removed and an empty list is returned. Either way, loading is handed to the
     * loader thread.
     */
    public ArrayList enqueueSongs(ArrayList paths, ArrayList uris, DirectoryListing info, boolean replacePlaylist, int offset) {
        long generation;
        if (replacePlaylist) {
            synchronized(LOCK) {
                // Raising the generation before stopping makes insertSong reject songs from any load
                // still in progress.
                generation = ++loadGeneration;
            }
            stopAndReset(false);
        }
        else {
            synchronized(LOCK) {
                generation = loadGeneration;
            }
        }
        ArrayList indexes;
        synchronized(LOCK) {
            if (replacePlaylist) {
                indexes = new ArrayList(tracks.size());
                // An offset larger than the playlist is capped at its size, which drops every
                // track.
                for(int i = Math.min(offset, tracks.size()) - 1; i >= 0; i --) {
                    indexes.add(i);
                }
                shuffleOrder.clear();
                hasRemoteTracks = false;
                if (offset != tracks.size()) {
                    ArrayList kept = new ArrayList<>();
                    int size = tracks.size();
                    for(int i = offset; i < size; i++) {
                        Track track = tracks.get(i);
                        track.number = i - offset;
                        kept.add(track);
                        if (!track.isLocal)
                            hasRemoteTracks = true;
                    }
                    tracks.clear();
                    tracks.addAll(kept);
                }
                else
                    tracks.clear();
                if (!queue.isEmpty())
                    acquireWakeLock();
                ++queueVersion;
                currentIndex = 0;
                updateNotification();
                notifyIndexChanged();
            }
            else
                indexes = new ArrayList(1);
            // Only a replacing load requests playback. insertSong starts playing when the selected
            // entry arrives.
            playRequested = replacePlaylist;
            selectedLoadIndex = tracks.size();
            if (info != null) {
                int selIndex = info.selectedIndex;
                // A positive selected index moves the target past the kept tracks. Zero or
                // negative leaves the target at the first loaded song.
                if (selIndex > 0)
                    selectedLoadIndex += selIndex;
            }
        }
        // A replacing request discards any requests still waiting in the loader, and every request
        // updates the loader's generation.
        synchronized(playlistLoader.queue) {
            playlistLoader.generation = generation;
            if (replacePlaylist)
                playlistLoader.queue.clear();
            playlistLoader.queue.add(new PlaylistLoader.LoadRequest(paths, uris, info, generation));
            playlistLoader.queue.notifyAll();
        }
        return indexes;
    }

    public void insertSong(Track song, long generation, long resumePosition) {
        boolean needPlay = false;
        synchronized(LOCK) {
            // Every replacing enqueueSongs raises loadGeneration, so songs still arriving from an
            // earlier load carry an older generation and are dropped here.
            if (generation != loadGeneration)
                return;
            boolean needUiUpdate = false;
            song.number = tracks.size();
            shuffleOrder.add(song.number);
            tracks.add(song);
            if (!hasRemoteTracks && !song.isLocal) {
                hasRemoteTracks = true;
                if (!queue.isEmpty())
                    acquireWakeLock();
            }
            ++queueVersion;
            // selectedLoadIndex was set in enqueueSongs to the kept track count plus the bookmark's
            // selected index, so this is true when the selected entry arrives. Example: 3 kept
            // tracks and selectedIndex 2 give selectedLoadIndex 5. The loaded songs get idx 3, 4 and 5,
            // and the third one starts playback if play was requested.
            if (playRequested && selectedLoadIndex == song.number)
                needPlay = true;
            if (selectedLoadIndex == song.number)
                mediaButtonHandled = true;
            if (activity != null) {
                activity.playlistView.post(new AddTrackRunnable(activity, song));
            }
            // The first track added to an empty playlist triggers a refresh, so the notification
            // and seek bar leave their empty state.
            if (tracks.size() == 1)
                needUiUpdate = true;
            // A non-negative resume position makes this song current when nothing is playing or
            // resumable. A positive one also makes it resumable. Example: 90,000,000 gives
            // currentPosSec 90 and the song's duration.
            if (resumePosition >= 0 && queue.isEmpty() && !resumeAvailable) {
                currentIndex = tracks.size() - 1;
                this.savedPosition = resumePosition;
                if (resumePosition > 0) {
                    currentPosSec = (int)(resumePosition / 1000000L);
                    currentDurSec = song.getSeconds();
                    resumeAvailable = true;
                }
                notifyIndexChanged();
                needUiUpdate = true;
            }
            if (needUiUpdate) {
                updateNotification();
                notifyPositionUi();
            }
        }
        // play is called after LOCK is released, since it locks again itself and starts the
        // player.
        if (needPlay)
            play();
    }

    /**
     * Moves every track flagged ready in minIdx..maxIdx by |dir| places through repeated adjacent
     * swaps. The numbers and currentIndex are updated so currentIndex keeps pointing at the same
     * track. Example: dir -1 on [A, B*, C] with currentIndex 0 gives [B, A, C] and currentIndex 1.
     * Moving up walks the range forward and moving down walks it backward, so a moved track is not
     * visited again.
     */
    public void moveSongs(int dir, int minIdx, int maxIdx) {
        synchronized(LOCK) {
            if (maxIdx >= tracks.size())
                return;
            Track currentItem = tracks.get(currentIndex);
            int i;
            if (dir < 0) {
                for(i = minIdx; i <= maxIdx; i ++) {
                    Track item = tracks.get(i);
                    if (item.ready) {
                        int j = 0;
                        while (j > dir) {
                            Track neighbor = tracks.get(i + j - 1);
                            neighbor.number = i + j;
                            tracks.set(i + j, neighbor);

                            item.number = i + j - 1;
                            tracks.set(i + j - 1, item);
                            if (currentIndex == i + j)
                                currentIndex --;
                            else if (currentIndex == i + j - 1)
                                currentIndex ++;
                            j --;
                        }
                    }
                }
            }
            else {
                for(i = maxIdx; i >= minIdx; i --) {
                    Track item = tracks.get(i);
                    if (item.ready) {
                        int j = 0;
                        while (j < dir) {
                            Track neighbor = tracks.get(i + j + 1);
                            neighbor.number = i + j;
                            tracks.set(i + j, neighbor);

                            item.number = i + j + 1;
                            tracks.set(i + j + 1, item);
                            if (currentIndex == i + j)
                                currentIndex ++;
                            else if (currentIndex == i + j + 1)
                                currentIndex --;
                            j ++;
                        }
                    }
                }
            }
            ++queueVersion;
            notifyIndexChanged();
            updateNotification();
        }
    }

    /**
     * Whether something was queued is captured before stopAndReset clears the queue, and only then
     * does the new track start playing. The finally block refreshes the seek bar and notification
     * even on the early returns, because stopAndReset was told its caller would. At the end of a
     * non-repeating playlist the index stays put and playback stays stopped.
     */
    public void playNext() {
        boolean currentlyPlaying;
        synchronized(LOCK) {
            currentlyPlaying = !queue.isEmpty();
        }
        stopAndReset(true);
        try {
            synchronized(LOCK) {
                if (tracks.isEmpty())
                    return;
                int nextIdx = nextIndex(currentIndex);
                if (nextIdx < 0)
                    return;
                currentIndex = nextIdx;
                notifyIndexChanged();
            }
            if (currentlyPlaying)
                play();
        }
        finally {
            synchronized(LOCK) {
                notifyPositionUi();
                updateNotification();
            }
        }
    }

    /**
     * Same flow as playNext, using previousIndex. From the first track without repeat it stays
     * there, stopped.
     */
    public void previousTrack() {
        boolean currentlyPlaying;
        synchronized(LOCK) {
            currentlyPlaying = !queue.isEmpty();
        }
        stopAndReset(true);
        try {
            synchronized(LOCK) {
                if (tracks.isEmpty())
                    return;
                int prevIdx = previousIndex(currentIndex);
                if (prevIdx < 0)
                    return;
                currentIndex = prevIdx;
                notifyIndexChanged();
            }
            if (currentlyPlaying)
                play();
        }
        finally {
            synchronized(LOCK) {
                notifyPositionUi();
                updateNotification();
            }
        }
    }

    /**
     * Works as a toggle: if playback is already paused with a resume point, it resumes. Otherwise
     * the player is asked to pause, and it reports back through onPaused.
     */
    public void pause() {
        boolean resume;
        synchronized(LOCK) {
            resume = resumeAvailable;
            playRequested = resume;
        }
        if (resume) {
            play();
        }
        else
            player.pausePlayback(true, true, false, false);
    }

    /**
     * Callback from the player. A non-negative position makes the track resumable from there, and
     * a negative one clears the seek bar. The pause flags record whether a headset unplug or a
     * call caused the pause, so the receivers can resume later.
     */
    public void onPaused(long position, boolean pausedByHeadset, boolean pausedByCall) {
        synchronized(LOCK) {
            playRequested = false;
            releaseWifiLock();
            releaseWakeLock();
            if (tracks.size() == 0)
                return;
            if (queue.isEmpty() && !resumeAvailable)
                return;
            tracks.get(currentIndex).setOverrideTitle(null);
            clearQueue();
            savedPosition = position;
            resumeAvailable = position >= 0;
            headsetPaused = pausedByHeadset;
            callPaused = pausedByCall;
            notifyIndexChanged();
            if (!resumeAvailable) {
                currentPosSec = -1;
                currentDurSec = -1;
                notifyPositionUi();
            }
            updateNotification();
        }
    }

    /**
     * Resumes from the saved position when one exists and starts from 0 otherwise. Because
     * startPlayback is called without reset, this has no effect while entries are queued, apart
     * from requesting audio focus.
     */
    public void play() {
        long offset;
        synchronized(LOCK) {
            playRequested = true;
            offset = resumeAvailable ? savedPosition : 0L;
        }
        startPlayback(offset, false);
    }

    /**
     * An out-of-range index returns inside the try, so the finally block still redraws the
     * position and notification after the stop.
     */
    public void playAt(int index) {
        stopAndReset(true);
        try {
            synchronized(LOCK) {
                if (index >= 0 && index < tracks.size()) {
                    PlayerService.this.currentIndex= index;
                }
                else
                    return;
            }
            play();
        }
        finally {
            synchronized(LOCK) {
                notifyPositionUi();
                updateNotification();
            }
        }
    }

    /**
     * Filter 0 removes every track before endIdx, 1 removes those flagged ready, and any other
     * value removes those not ready. Tracks at or after endIdx are kept. Queued tracks are kept
     * and reported with a toast. The result lists removed indexes in descending order. Example: 5
     * tracks with currentIndex 3; removing index 1 gives currentIndex 2.
     */
    public LinkedList removeSongs(int filter, int endIdx, boolean deleteFiles) {
        LinkedList removed = new LinkedList();
        boolean skippedCurrentTrack;
        synchronized(LOCK) {
            ArrayList kept = new ArrayList<>();
            int oldCurrentIndex = currentIndex;
            int max = Math.min(endIdx, tracks.size());
            skippedCurrentTrack = false;
            for(int idx = 0; idx < max; idx ++) {
                Track track = tracks.get(idx);
                boolean remItem = filter == 0;
                if (!remItem)
                    remItem = filter == 1 ? track.ready : !track.ready;
                if (remItem) {
                    if (resumeAvailable && idx == oldCurrentIndex) {
                        resumeAvailable = false;
                        currentPosSec = -1;
                        currentDurSec = -1;
                    }
                    boolean queued = false;
                    for(CachedEntry entry: queue) {
                        if (entry.track == track) {
                            queued = true;
                            break;
                        }
                    }
                    if (queued) {
                        skippedCurrentTrack = true;
                        kept.add(track);
                    }
                    else {
                        --selectedLoadIndex;
                        if (idx < oldCurrentIndex)
                            --currentIndex;
                        removed.addFirst(idx);
                        if (deleteFiles) {
                            FileDeleter deleter = fileDeleter;
                            String path = track.path;
                            synchronized(deleter.lock) {
                                // Deletions are queued only while the deleter thread is alive,
                                // that is while pending is not null.
                                if (deleter.pending != null) {
                                    deleter.pending.add(path);
                                    deleter.lock.notifyAll();
                                }
                            }
                        }
                    }
                }
                else
                    kept.add(track);
            }
            int count = tracks.size();
            for(int idx = endIdx; idx < count; idx ++) {
                kept.add(tracks.get(idx));
            }
            // The shuffle pool is rebuilt with every new index, so a new shuffle round starts
            // after any removal.
            shuffleOrder.clear();
            tracks.clear();
            hasRemoteTracks = false;
            count = kept.size();
            for(int idx = 0; idx < count; idx ++) {
                Track track = (Track)kept.get(idx);
                track.number = idx;
                shuffleOrder.add(idx);
                tracks.add(track);
                if (!track.isLocal)
                    hasRemoteTracks = true;
            }
            if (!queue.isEmpty())
                acquireWakeLock();
            ++queueVersion;
            // The clamps keep currentIndex valid after removing the tail, and give 0 for an empty
            // playlist.
            if (currentIndex >= tracks.size())
                currentIndex= tracks.size() - 1;
            if (currentIndex < 0)
                currentIndex= 0;
            updateNotification();
            notifyIndexChanged();
        }
        if (skippedCurrentTrack) {
            Toast.makeText(PlayerService.this, "Currently playing song wasn't removed", Toast.LENGTH_SHORT).show();
        }
        return removed;
    }

    /**
     * Runs func with tracks temporarily pointing at a subList view of the first end tracks, or,
     * with isGroup, at each run of two or more adjacent ready tracks. func can therefore reorder
     * in place through the view. The result is a snapshot of the range func worked on. Afterwards
     * the first end tracks are renumbered and currentIndex follows the current track object. It
     * returns null for playlists of one track or fewer.
     */
    public Track[] runOnSubset(int end, boolean isGroup, Runnable func) {
        synchronized(LOCK) {
            if (tracks.size() <= 1)
                return null;
            Track currentItem = tracks.get(currentIndex);
            List origTracks = tracks;
            boolean fullPlaylist = tracks.size() == end;
            if (!fullPlaylist)
                tracks = tracks.subList(0, end);
            if (isGroup) {
                // Run separately on every run of adjacent selected tracks
                int count = tracks.size();
                int groupStart = -1;
                for(int i = 0; i < count; i ++) {
                    Track item = tracks.get(i);
                    if (item.ready) {
                        if (groupStart < 0)
                            groupStart = i;
                    }
                    else if (groupStart >= 0) {
                        if (groupStart + 1 < i) {
                            List list = tracks;
                            tracks = list.subList(groupStart, i);
                            func.run();
                            tracks = list;
                        }
                        groupStart = -1;
                    }
                }
                // A trailing run is handled the same way. Example: ready flags [T, T, F, T] give
                // only the run 0..1, because the lone track at 3 fails 3 + 1 < 4.
                if (groupStart >= 0 && groupStart + 1 < count) {
                    List list = tracks;
                    tracks = list.subList(groupStart, count);
                    func.run();
                    tracks = list;
                }
            }
            else
                func.run();
            ++queueVersion;
            Track[] arr = tracks.toArray(new Track[0]);
            if (!fullPlaylist)
                tracks = origTracks;
            // When nothing is queued or resumable there is no current track to follow, so the
            // index resets to 0.
            boolean hasCurrent = !(queue.isEmpty() && !resumeAvailable);
            if (!hasCurrent)
                currentIndex= 0;
            for(int i = 0; i < end; i ++) {
                Track item = tracks.get(i);
                item.number = i;
                if (hasCurrent && item == currentItem)
                    currentIndex= i;
            }
            notifyIndexChanged();
            updateNotification();
            return arr;
        }
    }

    /**
     * Drops one entry from the queue, matched by identity, and clears its title override and
     * buffering flag. Both locks are released first, whatever the outcome. If the entry is the
     * current track, the seek bar is also reset.
     */
    public void removeFromQueue(CachedEntry entry) {
        synchronized(LOCK) {
            releaseWifiLock();
            releaseWakeLock();
            if (tracks.isEmpty() || entry == null)
                return;
            boolean isCurrent = tracks.get(currentIndex) == entry.track;
            if (isCurrent) {
                currentPosSec = -1;
                currentDurSec = -1;
            }
            Iterator<CachedEntry> it = queue.iterator();
            while(it.hasNext()) {
                CachedEntry item = it.next();
                if (item == entry) {
                    it.remove();
                    item.track.setOverrideTitle(null);
                    item.track.setBuffering(false);
                    break;
                }
            }
            notifyIndexChanged();
            if (isCurrent) {
                notifyPositionUi();
            }
            updateNotification();
        }
    }

    /**
     * Points currentIndex at the head entry's track and takes the wake lock, plus the Wi-Fi lock
     * for a remote track.
     */
    public void syncWithQueueHead() {
        synchronized(LOCK) {
            if (tracks.isEmpty() || queue.isEmpty())
                return;
            Track song = queue.getFirst().track;
            currentIndex = song.number;
            acquireWakeLock();
            if (!song.isLocal)
                acquireWifiLock();
            notifyIndexChanged();
            updateNotification();
        }
    }

    /**
     * Called when the head entry has finished. It removes that entry, counts the current track as
     * played (local tracks only, and only when the preference allows) and queues a scrobble when
     * it hasTags(). currentIndex then moves to the next queued entry, with the Wi-Fi lock matched
     * to whether that entry is local. If nothing follows, both locks are released.
     */
    public void playPending() {
        synchronized(LOCK) {
            if (tracks.isEmpty() || queue.isEmpty())
                return;
            Track trackInfo = tracks.get(currentIndex);
            CachedEntry entry = queue.removeFirst();
            entry.track.setOverrideTitle(null);
            entry.track.setBuffering(false);
            if (trackInfo.isLocal && prefs.getBoolean("pref_remember_most_played", true))
                bookmarkDb.recordPlayed(trackInfo);
            if (trackInfo.hasTags())
                scrobbler.queueScrobble(trackInfo);
            if (!queue.isEmpty()) {
                Track song = queue.getFirst().track;
                currentIndex= song.number;
                if (song.isLocal)
                    releaseWifiLock();
                else
                    acquireWifiLock();
                acquireWakeLock();
            }
            else {
                releaseWifiLock();
                releaseWakeLock();
            }
            notifyIndexChanged();
            currentPosSec = -1;
            currentDurSec = -1;
            notifyPositionUi();
            updateNotification();
        }
    }

    /**
     * Requests focus only when none is held, and stores the listener only if focus was granted. If
     * the request throws, both focus fields are cleared, so abandonAudioFocus later has nothing to
     * undo.
     */
    public void requestFocus() {
        try {
            if (focusListener == null) {
                AudioFocusHandler listener = new AudioFocusHandler(PlayerService.this);
                if (requestAudioFocus(listener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    focusListener = listener;
            }
        }
        catch (Throwable err) {
            focusListener = null;
            focusRequest = null;
        }
    }

    /**
     * With reset false it starts only when nothing is queued. With reset true it replaces whatever
     * is queued with the current track. Either way the resume point is cleared, the locks are
     * taken and the player is handed the entry outside LOCK. startingPlayback suppresses seek-bar
     * posts until the finally block clears it.
     */
    public void startPlayback(long offset, boolean reset) {
        requestFocus();
        try {
            CachedEntry entry;
            synchronized(LOCK) {
                headsetPaused = false;
                callPaused = false;
                if (tracks.size() == 0)
                    return;
                if (!reset && !queue.isEmpty())
                    return;
                if (reset)
                    startingPlayback = true;
                entry = new CachedEntry(tracks.get(currentIndex));
                clearQueue();
                queue.add(entry);
                entry.track.setBuffering(true);
                resumeAvailable = false;
                acquireWakeLock();
                if (!entry.track.isLocal)
                    acquireWifiLock();
                notifyIndexChanged();
                updateNotification();
            }
            player.playEntry(entry, offset);
        }
        finally {
            synchronized(LOCK) {
                startingPlayback = false;
            }
        }
    }

    /**
     * Posts currentIndex as it is now to the UI thread. It does nothing without an attached
     * activity.
     */
    public void notifyIndexChanged() {
        if (activity != null) {
            activity.runOnUiThread(new SetPositionRunnable(activity, currentIndex));
        }
    }

    public void notifyTrackChanged(Track track) {
        synchronized(LOCK) {
            SelvaVex current = activity;
            if (current != null) {
                current.runOnUiThread(new TrackChangedRunnable(current, track));
            }
        }
    }

    /**
     * Called from the sleep-timer thread. Taking LOCK keeps activity from changing between the
     * check and the post.
     */
    public static void showTimeLeft(PlayerService service, int seconds) {
        synchronized(LOCK) {
            if (service.activity != null) {
                service.activity.runOnUiThread(new TimeDisplayUpdater(service.activity, seconds));
            }
        }
    }

    /**
     * Passing null detaches the UI. Attaching returns a snapshot of the tracks, the index and the
     * position for the new UI to draw.
     */
    public PlaylistState attachActivity(SelvaVex activity) {
        synchronized(LOCK) {
            this.activity = activity;
            if (activity == null)
                return null;
            return new PlaylistState(tracks.toArray(new Track[0]), currentIndex, currentPosSec, currentDurSec);
        }
    }

    /**
     * The remote flag updates the notification, media session and broadcast and saves the resume
     * bookmark. The widget flag redraws the widget. The button shows Pause when the queued current
     * track hasTags(), Stop when it does not, and Play when nothing is queued. pauseOnly skips
     * rebuilding the notification while in the foreground.
     */
    public void refreshNotifications(boolean remote, boolean pauseOnly, boolean widget) {
        if (!remote && !widget)
            return;
        String name;
        String title;
        Track currentItem = null;
        if (currentIndex < tracks.size()) {
            currentItem = tracks.get(currentIndex);
            name = currentItem.getName(this, prefs);
            // Example: a 300-character name is cut to its first 256 characters followed by "...".
            if(name.length() > 256)
                name = name.substring(0, 256) + "...";
            title = name;
        }
        else {
            title = "";
            name = "SelvaVex";
        }
        boolean hasCurrentTrack = currentItem != null && !queue.isEmpty();
        boolean isPlaying = true;
        String playDesc;
        int playIcon = R.drawable.pause_button;
        Intent playIntent;
        if (hasCurrentTrack) {
            if (currentItem.hasTags()) {
                playDesc = "Pause";
                playIntent = new Intent("com.selvavex.PAUSE");
            }
            else {
                playDesc = "Stop";
                playIntent = new Intent("com.selvavex.STOP");
                playIcon = R.drawable.stop_button;
            }
        }
        else {
            playDesc = "Play";
            playIntent = new Intent("com.selvavex.PLAY");
            playIcon = R.drawable.play_button;
            isPlaying = false;
        }
        if (widget) {
            updateWidget(this, null, null, playIntent, playIcon, playDesc, name);
        }
        if (remote) {
            if (!playlistLoading) {
                // An unchanged queueVersion since the last save means only the position is
                // written. Otherwise the whole playlist is saved and the version recorded.
                saveResumePosition(savedQueueVersion == queueVersion);
                savedQueueVersion = queueVersion;
            }
            // When not yet in the foreground, the views are built and the service is promoted
            // whatever pauseOnly says. When already in the foreground, pauseOnly leaves the views
            // untouched.
            if (!foreground || !pauseOnly) {
                notification.contentView.setTextViewText(R.id.notificationText, title);
                notification.contentView.setOnClickPendingIntent(R.id.notificationPlayStop, PendingIntent.getService(this, 0, playIntent.setClass(this, PlayerService.class), MediaUtils.pendingIntentFlags(false)));
                boolean holo = prefs.getBoolean("pref_notification_holo", true);
                if (holo) {
                    playIcon = playIcon == R.drawable.play_button ? R.drawable.play_button_holo : (
                        playIcon == R.drawable.pause_button ? R.drawable.pause_button_holo : R.drawable.stop_button_holo);
                    notification.contentView.setImageViewResource(R.id.notificationPlayStop, playIcon);
                    notification.contentView.setImageViewResource(R.id.notificationPrev, R.drawable.rew_button_holo);
                    notification.contentView.setImageViewResource(R.id.notificationNext, R.drawable.fwd_button_holo);
                }
                else {
                    notification.contentView.setImageViewResource(R.id.notificationPlayStop, playIcon);
                    notification.contentView.setImageViewResource(R.id.notificationPrev, R.drawable.rew_button);
                    notification.contentView.setImageViewResource(R.id.notificationNext, R.drawable.fwd_button);
                }
                boolean showIcon = prefs.getBoolean("pref_notification_icon", false);
                notification.contentView.setViewVisibility(R.id.notificationImage, showIcon ? View.VISIBLE : View.GONE);
                boolean showPrev = prefs.getBoolean("pref_notification_prev", true);
                notification.contentView.setViewVisibility(R.id.notificationPrev, showPrev ? View.VISIBLE : View.GONE);
                boolean showNext = prefs.getBoolean("pref_notification_next", true);
                notification.contentView.setViewVisibility(R.id.notificationNext, showNext ? View.VISIBLE : View.GONE);
                boolean showExit = prefs.getBoolean("pref_notification_exit", false);
                notification.contentView.setViewVisibility(R.id.notificationExit, showExit ? View.VISIBLE : View.GONE);
                notification.contentView.setContentDescription(R.id.notificationPlayStop, playDesc);
                if (foreground) {
                    if (!pauseOnly) {
                        try {
                            // Id 1 is the same id used by startForeground, so this replaces the
                            // foreground notification in place.
                            notificationManager.notify(1, notification);
                        }
                        catch (Throwable err) {
                            ErrorLog.log(err);
                        }
                    }
                }
                else {
                    try {
                        if (Build.VERSION.SDK_INT >= 29)
                            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                        else
                            startForeground(1, notification);
                        foreground = true;
                    }
                    catch (Throwable err) {
                        ErrorLog.log(err);
                    }
                }
            }
            // The session reports playing or paused at position 0 and speed 1, with the display
            // title as metadata.
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0, 1)
                .build());
            mediaSession.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
            try {
                // When both the file artist and the file title are non-empty, they are sent as
                // artist and track. Otherwise the artist is a single space and the track is the
                // display title. Without a current track only the playing flag is sent.
                Intent intent = new Intent("com.android.music.metachanged");
                if (currentItem != null) {
                    String artist = currentItem.getFileArtist();
                    String trackTitle = currentItem.getFileTitle();
                    if (artist != null && artist.length() != 0 && trackTitle != null && trackTitle.length() != 0) {
                        title = trackTitle;
                    }
                    else
                        artist = " ";
                    intent.putExtra("artist", artist);
                    intent.putExtra("track", title);
                }
                intent.putExtra("playing", isPlaying);
                sendBroadcast(intent);
            }
            catch (Throwable err) {
                ErrorLog.log(err);
            }
        }
    }

    /**
     * Refreshes both the notification side and the widget.
     */
    public void updateNotification() {
        refreshNotifications(true, false, true);
    }

    /**
     * Suppressed during a resetting startPlayback so the seek bar is not drawn with stale values.
     */
    public void notifyPositionUi() {
        synchronized(LOCK) {
            if (activity != null && !startingPlayback) {
                int posSec = currentPosSec;
                int durSec = currentDurSec;
                activity.runOnUiThread(new UpdateSeekBarRunnable(activity, durSec, posSec));
            }
        }
    }

    /**
     * Passing -1 as the resume position means the song never becomes current on arrival.
     */
    public void addSong(Track song, long generation) {
        insertSong(song, generation, -1);
    }

    public ArrayList enqueueUri(Uri uri, boolean replacePlaylist, int offset) {
        ArrayList uris = new ArrayList(1);
        uris.add(uri);
        return enqueueSongs(null, uris, null, replacePlaylist, offset);
    }

    /**
     * Buffering flags are cleared before the entries are dropped, so no track keeps showing as
     * buffering.
     */
    public void clearQueue() {
        for (CachedEntry entry: queue) {
            entry.track.setBuffering(false);
        }
        queue.clear();
    }

    public void refreshPosition() {
        synchronized(LOCK) {
            notifyIndexChanged();
        }
    }

    /**
     * Gives the player its next entry. With an empty queue it advances currentIndex itself and
     * refreshes the seek bar. Otherwise it picks the track after the last queued entry and leaves
     * currentIndex alone; playPending and syncWithQueueHead move it later. It returns null at the
     * end of a non-repeating playlist or when the playlist is empty.
     */
    public CachedEntry dequeueNext() {
        synchronized(LOCK) {
            if (tracks.isEmpty())
                return null;
            Track song = null;
            boolean emptyQueue = false;
            int idx;
            if (queue.isEmpty()) {
                idx = nextIndex(currentIndex);
                if (idx >= 0) {
                    currentIndex = idx;
                    song = tracks.get(currentIndex);
                }
                emptyQueue = true;
            }
            else {
                CachedEntry last = queue.getLast();
                idx = nextIndex(last.track.number);
                if (idx >= 0)
                    song = tracks.get(idx);
            }
            if (song == null)
                return null;
            acquireWakeLock();
            if (!song.isLocal)
                acquireWifiLock();
            CachedEntry entry = new CachedEntry(song);
            queue.addLast(entry);
            entry.track.setBuffering(true);
            notifyIndexChanged();
            if (emptyQueue)
                notifyPositionUi();
            updateNotification();
            return entry;
        }
    }

    /**
     * Countdown worker. It waits until armed or told to stop, reports the whole seconds left once
     * a second, and pauses the player when time runs out. After a countdown ends or is cancelled
     * it hides the display and waits again. Example: 90,000 ms armed 30,500 ms ago leaves 59,500
     * ms, shown as 59.
     */
    public final class SleepTimer implements Runnable {
        public Object lock = new Object();
        public boolean stopRequested = false;
        public boolean threadStarted = false;
        public boolean active = false;
        public long startTime, durationMillis;

        @Override
        public void run() {
            for(;;) {
                synchronized(lock) {
                    while (!active && !stopRequested) {
                        try {
                            lock.wait();
                        }
                        catch (Exception err) {
                            ErrorLog.log(err);
                        }
                    }
                    // stopRequested is checked only while idle. A running countdown is ended by
                    // clearing active, after which the outer loop waits, sees the stop flag and
                    // exits.
                    if (stopRequested)
                        break;
                }
                for(;;) {
                    long now = System.currentTimeMillis();
                    long remaining;
                    synchronized(lock) {
                        if (!active)
                            break;
                        remaining = durationMillis - (now - startTime);
                    }
                    if (remaining > 0) {
                        int seconds = (int)(remaining / 1000);
                        PlayerService.showTimeLeft(PlayerService.this, seconds);
                        try {
                            Thread.sleep(1000);
                        }
                        catch (Exception err) {
                            ErrorLog.log(err);
                        }
                    }
                    else {
                        synchronized(lock) {
                            active = false;
                        }
                        // Called outside the timer lock so the player call cannot hold up
                        // startSleepTimer.
                        player.pausePlayback(false, true, false, false);
                        break;
                    }
                }
                synchronized(LOCK) {
                    SelvaVex current = activity;
                    if (current != null) {
                        current.runOnUiThread(new HideTimeRunnable(current));
                    }
                }
            }
        }
    }

    /**
     * A plug-in event resumes playback only if the earlier pause came from a headset and the
     * auto-play preference is on.
     */
    private final class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("state", 0) != 0) {
                boolean pausedByHeadset;
                synchronized(LOCK) {
                    pausedByHeadset = headsetPaused;
                }
                if (pausedByHeadset && prefs.getBoolean("pref_headphones_play", false))
                    PlayerService.this.play();
            }
        }
    }

    /**
     * Acts only when pausing for audio focus is off and pausing for calls is on. The idle state
     * resumes playback if a call caused the pause and resuming is enabled. Any other state,
     * including a missing extra, pauses and passes along whether to resume later.
     */
    private final class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.hasExtra(TelephonyManager.EXTRA_STATE) ? intent.getStringExtra(TelephonyManager.EXTRA_STATE) : null;
            if (!prefs.getBoolean("pref_audio_focus_pause", false) && prefs.getBoolean("pref_phone_call_pause", true)) {
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    boolean pausedByCall;
                    synchronized(LOCK) {
                        pausedByCall = callPaused;
                    }
                    if (pausedByCall && prefs.getBoolean("pref_phone_call_play", false))
                        PlayerService.this.play();
                }
                else
                    player.pausePlayback(false, false, prefs.getBoolean("pref_phone_call_play", false), false);
            }
        }
    }

    /**
     * Flushes pending scrobbles whenever a connectivity broadcast does not report a loss of
     * connection.
     */
    private final class NextReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
            if (!noConnectivity)
                scrobbler.flush();
        }
    }

    /**
     * Deletes files queued by removeSongs, one at a time, off the main thread. A null pending list
     * ends the loop.
     */
    public final class FileDeleter implements Runnable {
        public Object lock = new Object();
        public LinkedList<String> pending = new LinkedList<String>();

        @Override
        public void run() {
            while (true) {
                String path;
                synchronized(lock) {
                    while (pending != null && pending.isEmpty()) {
                        try {
                            lock.wait();
                        }
                        catch (Throwable err) {
                            ErrorLog.log(err);
                        }
                    }
                    if (pending == null)
                        break;
                    path = pending.removeFirst();
                }
                try {
                    // A false result from delete posts a toast through the main-thread handler.
                    // Exceptions are logged, and the worker goes on with the next path.
                    if (!MediaUtils.openSource(PlayerService.this, path, false).delete()) {
                        final String message = "Cannot delete: " + path;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PlayerService.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                catch (Throwable err) {
                    ErrorLog.log(err);
                }
            }
        }
    }
}
