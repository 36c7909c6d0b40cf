package app.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.CollationKey;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the player, the browser and the sources: opening a location by URL,
 * alias lookup, text and date decoding, HTTP requests and small UI helpers.
 */
public final class MediaUtils {

	/** Collator for sort keys. Collator is not thread-safe, so it is used under its own lock. */
	public static final Collator collator = Collator.getInstance();

	/**
	 * Opens a location by URL. alias:// goes by the kind of its registered source (2 Dropbox,
	 * 3 Google Drive, 5 WebDAV, anything else or no source SMB); artist://, genre:// and album://
	 * carry hex-encoded names and keys; content:// is a provider URI; anything else is a local
	 * path, which falls back to the working directory when defaultIfMissing is set and the path
	 * is not a directory.
	 */
	public static AbstractFile openSource(Context context, String url, boolean defaultIfMissing) {
		if (url.startsWith("alias://")) {
			SourceConfig config = findAlias(url);
			// An alias with no registered source has no config, so it counts as kind 1 and falls
			// through to the SMB branch below.
			int kind = config == null ? 1 : config.kind;
			if (kind == 2) {
				return AliasFile.fromUrl(url);
			} else if (kind == 3) {
				return DriveFile.fromUrl(context, url);
			} else if (kind == 5) {
				return WebDavFile.fromUrl(url);
			}
			return SmbFile.fromUrl(url, null, url.endsWith("/"));
		} else if (url.startsWith("artist://")) {
			String[] parts = decodeSegments(url.substring(9));
			// Four or more segments select the four-argument constructor, and two or three select
			// the two-argument one. A single segment falls through to the no-argument folder, and
			// any extra segments are ignored.
			if (parts.length >= 4) {
				return new ArtistFolder(context.getContentResolver(), parts[0], parts[1], parts[2], parts[3]);
			} else if (parts.length >= 2) {
				return new ArtistFolder(context.getContentResolver(), parts[0], parts[1]);
			}
			return new ArtistFolder(context.getContentResolver());
		} else if (url.startsWith("genre://")) {
			String[] parts = decodeSegments(url.substring(8));
			if (parts.length >= 4) {
				return new GenreFolder(context.getContentResolver(), parts[0], parts[1], parts[2], parts[3]);
			} else if (parts.length >= 2) {
				return new GenreFolder(context.getContentResolver(), parts[0], parts[1]);
			}
			return new GenreFolder(context.getContentResolver());
		} else if (url.startsWith("album://")) {
			String[] parts = decodeSegments(url.substring(8));
			if (parts.length >= 2) {
				return new MediaAlbum(context.getContentResolver(), parts[0], parts[1]);
			}
			return new MediaAlbum(context.getContentResolver());
		} else if (url.startsWith("content://")) {
			return new UriFile(context, url);
		}
		return new LocalFile(url, defaultIfMissing);
	}

	/**
	 * Splits the part after a media-store scheme at '/' and decodes each hex segment. The bare
	 * scheme gives no segments.
	 */
	public static String[] decodeSegments(String path) {
		// Splitting an empty string would yield one empty segment, so the bare scheme must be
		// caught first.
		if (path.length() == 0) return new String[0];
		// split drops trailing empty strings, so a trailing slash adds no segment; "x/y/" gives
		// two segments.
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = StringCipher.hexToText(parts[i]);
		}
		return parts;
	}

	/**
	 * The registered source an alias:// URL names, from "alias://name/path". Null for other URLs
	 * and for names that are not registered.
	 */
	public static SourceConfig findAlias(String url) {
		if (!url.startsWith("alias://")) return null;
		String name = url.substring(8);
		int slash = name.indexOf('/');
		if (slash >= 0) name = name.substring(0, slash);
		return SourceRegistry.getSource(name);
	}

	/**
	 * The kind of the source an alias:// URL names (1 SMB, 2 Dropbox, 3 Google Drive, 5 WebDAV), or 0
	 * for any other URL and for an unregistered alias; 6 for a content:// URI, read through its
	 * provider (ContentUriStream).
	 */
	public static int getSourceType(String url) {
		if (url.startsWith("content://")) return 6;
		SourceConfig config = findAlias(url);
		return config == null ? 0 : config.kind;
	}

	/**
	 * Lowercase extension without the dot, taken from the last name of the path; "" when there is
	 * none.
	 */
	public static String fileExtension(String path) {
		int dot = path.lastIndexOf('.');
		// A dot before the last slash belongs to a directory name. "/a.b/c" gives "", "/a/c.MP3"
		// gives "mp3", and a trailing dot gives "".
		if (dot < 0 || dot < path.lastIndexOf('/')) return "";
		return path.substring(dot + 1).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Text handed over by the native decoder, which sends UTF-8.
	 */
	public static String decodeText(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * A string resource, used for preference keys and values.
	 */
	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}

	/**
	 * Sort key in the order of the current locale.
	 */
	public static CollationKey collationKey(String text) {
		synchronized (collator) {
			return collator.getCollationKey(text);
		}
	}

	/**
	 * The URI a location is loaded by: local files as file:// URIs, everything else by its URL.
	 */
	public static Uri toUri(FileEntry entry) {
		// Both local kinds return a bare path from getUrl, and Uri.parse would give that no file
		// scheme.
		if (entry instanceof LocalFile || entry instanceof MediaStoreFile) {
			return Uri.fromFile(new File(entry.getUrl()));
		}
		return Uri.parse(entry.getUrl());
	}

	/**
	 * An HttpURLConnection with the connect and read timeouts of the settings. Nothing is sent
	 * yet.
	 */
	public static HttpURLConnection openConnection(String url) throws MalformedURLException {
		// A malformed URL throws here, before any connection exists. An IOException from
		// openConnection is rethrown unchecked, so callers declare only MalformedURLException.
		URL target = new URL(url);
		try {
			HttpURLConnection conn = (HttpURLConnection)target.openConnection();
			conn.setConnectTimeout(AudioSettings.getConnectTimeout());
			conn.setReadTimeout(AudioSettings.getReadTimeout());
			return conn;
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Sends a request without a body and returns the response text (UTF-8). A non-null bearer is
	 * sent as the Authorization header. With json set, JSON is asked for and an error status still
	 * returns the server's error body, which parseJsonResponse turns into an exception; without it
	 * an error status gives null.
	 */
	public static String httpRequest(String url, String method, String bearer, boolean json) throws IOException {
		// The outer finally disconnects on every path, including the null return and a thrown
		// IOException.
		HttpURLConnection conn = openConnection(url);
		try {
			conn.setRequestMethod(method);
			if (bearer != null) conn.setRequestProperty("Authorization", "Bearer " + bearer);
			if (json) conn.setRequestProperty("Accept", "application/json");
			// getResponseCode sends the request and blocks until the status line arrives.
			int status = conn.getResponseCode();
			InputStream in;
			if (status >= 200 && status < 300) {
				in = conn.getInputStream();
			} else if (json) {
				in = conn.getErrorStream();
				// With no error body there is nothing for parseJsonResponse to read, so the status
				// code and message go into the exception instead.
				if (in == null) throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
			} else {
				return null;
			}
			try {
				// Reads until read returns -1, so the whole body is held in memory before
				// decoding.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
				}
				// Decoded as UTF-8 whatever charset the response declares.
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Parses a JSON API response. An empty body (as after DELETE) is an empty object; a body with
	 * an "error" member throws IOException with its message.
	 */
	public static JSONObject parseJsonResponse(String text) throws IOException, JSONException {
		// Null also counts as empty, which covers httpRequest's null for a failed request made
		// without json.
		if (text == null || text.trim().length() == 0) return new JSONObject();
		JSONObject obj = new JSONObject(text);
		if (obj.has("error")) {
			Object error = obj.get("error");
			// An object error uses its message member, falling back to the object's JSON text. Any
			// other value uses its string form, so {"error":"bad"} throws IOException("bad").
			String message = error instanceof JSONObject ? ((JSONObject)error).optString("message", error.toString()) : error.toString();
			throw new IOException(message);
		}
		return obj;
	}

	/**
	 * An RFC 3339 date as sent by Google APIs, e.g. "2015-01-02T03:04:05.678Z", with or without the
	 * fraction.
	 */
	public static Date parseIsoDate(String text) throws ParseException {
		// The pattern is chosen by whether a dot appears, and XXX accepts "Z" as well as offsets
		// like "+01:00". A new format is made on each call because SimpleDateFormat is not
		// thread-safe.
		String pattern = text.indexOf('.') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ssXXX";
		return new SimpleDateFormat(pattern, Locale.US).parse(text);
	}

	/**
	 * Shows a short message to the user, e.g. why a dialog input was refused.
	 */
	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Background of selected list rows: the theme's activated highlight colour.
	 */
	public static Drawable getSelectionDrawable(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorActivatedHighlight });
		try {
			// The literal colour is used only when the theme does not define the attribute.
			return new ColorDrawable(a.getColor(0, 0x8033b5e5));
		} finally {
			// recycle must run even if getColor throws, hence the finally.
			a.recycle();
		}
	}

	/**
	 * Brings a row into view. With toTop the row is put at the top of the list (a freshly filled
	 * listing); otherwise the list moves only when the row is out of view, smoothly unless the
	 * fast-scroll thumb is on (pref_scroll_thumb), in which case it jumps.
	 */
	public static void scrollToPosition(ListView listView, int position, SharedPreferences prefs, boolean toTop) {
		if (toTop) {
			listView.setSelection(position);
		} else if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
			if (prefs.getBoolean("pref_scroll_thumb", false)) {
				listView.setSelection(position);
			} else listView.smoothScrollToPosition(position);
		}
	}

	/**
	 * PendingIntent flags: from Android 12 on a PendingIntent must say whether it is mutable.
	 * Mutable ones let the receiver fill in extras (as AppAuth does with its result).
	 */
	public static int pendingIntentFlags(boolean mutable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
		}
		// Before Android 12 no flag is needed, so 0 leaves the caller's other flags unchanged.
		return 0;
	}
}
