/*
 * Commands come from queueScrobble on any thread: they are added to the queue under its lock,
 * which wakes run. run processes one command at a time on its own thread. It takes the head under
 * the lock, sends it outside the lock, then either removes it or sets suspended. send gets a
 * session from login, posts through postRequest, and reads the answer with StatusResponseHandler.
 * The queue's add override mirrors every added command into db.
 */
package app.player;

import android.content.SharedPreferences;

import com.selvavex.PlayerService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Last.fm client thread. Commands (scrobbles, love, unlove) wait in queue and are sent in order;
 * scrobbles only while pref_lastfm_enable is on. A command that cannot be sent (no network, login refused, service
 * down) stays first in the queue, and the thread waits for flush(), which the service calls when
 * connectivity returns.
 */
public final class Scrobbler implements Runnable {
	/**
	 * Command kinds.
	 */
	public static final int SCROBBLE = 1;
	public static final int LOVE = 2;
	public static final int UNLOVE = 3;

	/**
	 * Address of the Last.fm web service (API 2.0); requests are posted to it.
	 */
	public static String apiUrl = "http://ws.audioscrobbler.com/2.0/";
	public static final String API_KEY = "LASTFM_API_KEY";
	public static final String API_SECRET = "LASTFM_API_SECRET";

	/**
	 * Error codes of the service: 9 is an invalid session key; 11, 16 and 29 (offline, temporarily
	 * unavailable, rate limit) are worth a later retry.
	 */
	public static final int ERROR_INVALID_SESSION = 9;

	/**
	 * Only type, artist and title are final; album, duration, timestamp and id are set after
	 * construction.
	 */
	public static final class Command {
		public final int type;
		public final String artist;
		public final String title;
		public String album;
		/**
		 * Seconds; 0 when unknown.
		 */
		public int duration;
		/**
		 * UNIX time in seconds; for a scrobble, when the track started playing.
		 */
		public long timestamp;
		/**
		 * The command's row in BookmarkDatabase while it waits.
		 */
		public long id;

		public Command(int type, String artist, String title) {
			this.type = type;
			this.artist = artist;
			this.title = title;
			// Defaults to the time of construction; queueScrobble moves it back by the track
			// length.
			timestamp = System.currentTimeMillis() / 1000L;
		}
	}

	/**
	 * Reads a service answer: &lt;lfm status="ok|failed"&gt;, the error code of a failure and the
	 * session key of auth.getMobileSession.
	 */
	public static final class StatusResponseHandler {
		public boolean ok = false;
		public int errorCode = 0;
		public String sessionKey = null;

		/**
		 * Walks the whole document once. text holds the latest text node since the last start tag,
		 * so only a key element with direct text sets sessionKey. A later lfm or error tag
		 * overwrites earlier values.
		 */
		public void handleResponse(InputStream in) throws Exception {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, "UTF-8");
			String text = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					text = null;
					String name = parser.getName();
					if ("lfm".equals(name)) {
						// A missing status or any value other than "ok" leaves ok false.
						ok = "ok".equals(parser.getAttributeValue(null, "status"));
					} else if ("error".equals(name)) {
						String code = parser.getAttributeValue(null, "code");
						// A non-numeric code makes parseInt throw, and postRequest's catch turns
						// that into false.
						if (code != null)
							errorCode = Integer.parseInt(code.trim());
					}
				} else if (event == XmlPullParser.TEXT) {
					text = parser.getText();
				} else if (event == XmlPullParser.END_TAG && "key".equals(parser.getName()) && text != null) {
					sessionKey = text.trim();
				}
			}
		}
	}

	public final PlayerService service;
	public final BookmarkDatabase db;
	/**
	 * Each command added is also stored in db until it is sent, so the commands an earlier run
	 * left are queued again at start.
	 */
	public final LinkedList<Command> queue = new LinkedList<Command>() {
		@Override
		public boolean add(Command command) {
			db.storeCommand(command);
			return super.add(command);
		}
	};
	/**
	 * True after a failed send: the queue waits for flush().
	 */
	public boolean suspended = false;
	/**
	 * The session and the credentials it was made with; changed credentials make a new one.
	 */
	public String sessionKey = null;
	public String sessionUser = null;
	public String sessionPassword = null;

	public Scrobbler(PlayerService service, BookmarkDatabase db) {
		this.service = service;
		this.db = db;
		db.loadCommands(queue);
	}

	/**
	 * Queues a finished track. The artist and title are chosen as for love/unlove: cue tags for a
	 * cue track, then the file tags, with the album artist as the fallback artist.
	 */
	public void queueScrobble(Track track) {
		// Checked here and again in send, because scrobbling can be turned off while a command
		// waits.
		if (!service.prefs.getBoolean("pref_lastfm_enable", false))
			return;
		String artist = null;
		String title = null;
		// For a track with an offset, the cue tags come first. The file tags fill in only what is
		// still null, and they are read under tags.lock so all three fields come from one
		// consistent state.
		if (track.hasOffset()) {
			artist = track.cueTags.getArtist();
			title = track.cueTags.getTitle();
		}
		TrackMeta tags = track.fileTags;
		String album;
		synchronized (tags.lock) {
			if (artist == null)
				artist = tags.artist != null ? tags.artist : tags.albumArtist;
			if (title == null)
				title = tags.title;
			album = tags.album;
		}
		// The service needs both an artist and a title.
		if (Track.isEmpty(artist) || Track.isEmpty(title))
			return;
		Command command = new Command(SCROBBLE, artist, title);
		command.album = album;
		int seconds = track.getSeconds();
		// For example, a finish time of 1000 and a 240-second track give a timestamp of 760. With
		// an unknown length, the finish time is kept.
		if (seconds > 0) {
			command.duration = seconds;
			// Called when the track has finished, so it started its length ago.
			command.timestamp -= seconds;
		}
		// add also writes the command to db. notifyAll wakes run if it is waiting on an empty
		// queue, but a suspended queue stays asleep until flush.
		synchronized (queue) {
			queue.add(command);
			queue.notifyAll();
		}
	}

	/**
	 * Sends what is queued, for example when a connection is back.
	 */
	public void flush() {
		synchronized (queue) {
			// Cleared under the same lock run waits on, so the wakeup cannot be missed.
			suspended = false;
			queue.notifyAll();
		}
	}

	@Override
	public void run() {
		for (;;) {
			Command command = null;
			synchronized (queue) {
				// Waits while there is nothing to send or after a failure; the loop re-checks the
				// condition after any wakeup. An interrupt ends the thread and leaves the queue
				// and db as they are.
				while (queue.isEmpty() || suspended) {
					try {
						queue.wait();
					} catch (InterruptedException err) {
						return;
					}
				}
				// The command stays in the queue during send, so a failed one keeps its place at
				// the head and is the first retried after flush.
				command = queue.getFirst();
			}
			boolean done;
			// send runs outside the lock, so queueScrobble and flush are not blocked by network
			// I/O.
			try {
				done = send(command);
			} catch (Throwable err) {
				ErrorLog.log(err);
				done = false;
			}
			synchronized (queue) {
				if (done) {
					// Command does not override equals, so remove matches this exact object.
					queue.remove(command);
					db.deleteCommand(command.id);
				} else {
					suspended = true;
				}
			}
		}
	}

	/**
	 * Returns true when the command is finished with: sent, refused by the service, or a scrobble
	 * dropped because scrobbling is turned off. False keeps it for a later try. Love and unlove are
	 * asked for by the user, so they are sent whatever pref_lastfm_enable says.
	 */
	public boolean send(Command command) {
		SharedPreferences prefs = service.prefs;
		if (command.type == SCROBBLE && !prefs.getBoolean("pref_lastfm_enable", false))
			return true;
		// At most two rounds. The second happens only after error 9 has cleared sessionKey, which
		// forces login to make a new session; a second error 9 ends in false.
		for (int attempt = 0; attempt < 2; attempt++) {
			if (!login(prefs))
				return false;
			TreeMap<String, String> params = new TreeMap<String, String>();
			if (command.type == SCROBBLE) {
				params.put("method", "track.scrobble");
				params.put("timestamp", Long.toString(command.timestamp));
				if (!Track.isEmpty(command.album))
					params.put("album", command.album);
				if (command.duration > 0)
					params.put("duration", Integer.toString(command.duration));
			} else if (command.type == LOVE) {
				params.put("method", "track.love");
			} else if (command.type == UNLOVE) {
				params.put("method", "track.unlove");
			} else {
				// An unknown type can never be sent, so it is reported as finished and removed.
				return true;
			}
			params.put("artist", command.artist);
			params.put("track", command.title);
			params.put("sk", sessionKey);
			StatusResponseHandler handler = new StatusResponseHandler();
			// When no answer was read (network failure or no body), the command is kept.
			if (!postRequest(params, true, handler))
				return false;
			if (handler.ok)
				return true;
			if (handler.errorCode != ERROR_INVALID_SESSION) {
				// Offline, temporarily unavailable or rate limited: try again later. Any other
				// error will not go away, so the command is dropped.
				return !(handler.errorCode == 11 || handler.errorCode == 16 || handler.errorCode == 29);
			}
			// The session was revoked: log in again once.
			sessionKey = null;
		}
		return false;
	}

	/**
	 * Makes sure there is a session for the stored user and password (auth.getMobileSession).
	 */
	public boolean login(SharedPreferences prefs) {
		String user = prefs.getString("pref_lastfm_user", "");
		String password = prefs.getString("pref_lastfm_password", "");
		// An existing session is reused only while both stored credentials still equal the ones it
		// was made with.
		if (sessionKey != null && user.equals(sessionUser) && password.equals(sessionPassword))
			return true;
		// Cleared before the request, so a failed login leaves no stale session behind.
		sessionKey = null;
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("method", "auth.getMobileSession");
		params.put("username", user);
		// The password is decrypted only for the request. sessionPassword keeps the stored form,
		// which is what the check above compares.
		params.put("password", StringCipher.instance.decrypt(password));
		StatusResponseHandler handler = new StatusResponseHandler();
		if (!postRequest(params, true, handler) || !handler.ok || handler.sessionKey == null)
			return false;
		sessionKey = handler.sessionKey;
		sessionUser = user;
		sessionPassword = password;
		return true;
	}

	/**
	 * Posts a request to the service. The API key is added; with sign, also the signature: the MD5
	 * (hex) of every parameter name and value in name order, then the secret, as UTF-8. Returns
	 * whether an answer was read into handler; handler.ok tells whether the service accepted it.
	 */
	public static boolean postRequest(TreeMap<String, String> params, boolean sign, StatusResponseHandler handler) {
		try {
			// api_key is added to the caller's map before signing, so it becomes part of the
			// signature.
			params.put("api_key", API_KEY);
			if (sign) {
				StringBuilder base = new StringBuilder();
				// TreeMap iterates in key order, which gives the name-sorted concatenation, for
				// example api_key, artist, method, sk, track.
				for (Map.Entry<String, String> entry : params.entrySet()) {
					base.append(entry.getKey());
					base.append(entry.getValue());
				}
				base.append(API_SECRET);
				byte[] digest = MessageDigest.getInstance("MD5").digest(base.toString().getBytes("UTF-8"));
				// api_sig is put in only after hashing, so it is never part of its own input.
				params.put("api_sig", StringCipher.bytesToString(digest));
			}
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				body.append('=');
				body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");
			HttpURLConnection conn = MediaUtils.openConnection(apiUrl);
			try {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The body length is known in advance, so it is streamed with a fixed
				// Content-Length instead of being buffered by the connection.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(data);
				} finally {
					out.close();
				}
				// Refusals come with an error status and an <lfm status="failed"> body.
				int status = conn.getResponseCode();
				// getErrorStream can return null when there is no error body; that counts as no
				// answer.
				InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
				if (in == null)
					return false;
				try {
					handler.handleResponse(in);
				} finally {
					in.close();
				}
				return true;
			} finally {
				conn.disconnect();
			}
		} catch (Throwable err) {
			// Any failure, including a parse error, is logged and reported as no answer, so send
			// keeps the command.
			ErrorLog.log(err);
			return false;
		}
	}
}
