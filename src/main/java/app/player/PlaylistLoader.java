/*
 * Runs as a background loader that takes requests from a shared queue and turns URIs, folders,
 * path lists and saved playlists into tracks handed to the player service. Callers add requests
 * under the queue's lock and notify it. run waits on that lock, takes one request at a time and
 * dispatches on its type. Loading goes through loadUri, which picks a source by URI scheme,
 * recurses into folders via scanDirectory, sniffs playlist formats from the first bytes, and
 * otherwise adds a single track. Each load carries a generation number, and work whose number
 * differs from the current one stops adding tracks.
 */
package app.player;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.selvavex.PlayerService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * A utility class which scans for files in a background thread.
 */
public final class PlaylistLoader implements Runnable {
	/**
	 * Byte order mark that, when it opens a stream, fixes the charset to UTF-8 and is skipped
	 * before parsing.
	 */
	public static final byte[] utf8Bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };

	public static abstract interface Request { };
	public static final class EmptyRequest implements Request { }
	public static final class ClearCacheRequest implements Request { }

	/**
	 * Asks the loader thread to store the given tags for a path in the metadata cache.
	 */
	public static final class MetadataRequest implements Request {
		public MetadataRequest(String path, TrackMeta tags) { this.path = path; this.tags = tags; }
		public String path;
		public TrackMeta tags;
	}

	/**
	 * A load job in one of three forms, chosen in run by which field is set: uris first, then
	 * playlist, then paths. The single-uri form is what loadUri and scanDirectory receive.
	 */
	public static final class LoadRequest implements Request {
		public LoadRequest(Uri uri, long generation) { this.uri = uri; this.generation = generation; }
		public LoadRequest(ArrayList<String> paths, ArrayList<Uri> uris, DirectoryListing playlist, long generation) {
			this.paths = paths;
			this.uris = uris;
			this.playlist = playlist;
			this.generation = generation;
		}
		public Uri uri;
		public List<String> paths;
		public List<Uri> uris;
		public DirectoryListing playlist;
		public long generation;
	}

	/**
	 * Shared between callers and the loader thread; every access is synchronized on this list, and
	 * the loader waits on it while it is empty.
	 */
	public LinkedList<Request> queue = new LinkedList<Request>();
	public PlayerService playerService;
	public SharedPreferences prefs;
	/**
	 * Reread from preferences at the start of each request; it also decides whether the metadata
	 * database is closed after that request.
	 */
	public boolean cacheMetadata;
	/**
	 * Current load generation, read under the queue lock; requests carrying another value stop
	 * adding tracks.
	 */
	public long generation;
	/**
	 * Prototype parsers probed in this order for files whose extension does not pick a parser;
	 * each probe uses a fresh copy from newParser, and the first whose canOpen accepts wins.
	 */
	public FileBrowser[] parsers = {
		new M3uParser(false),
		new PlsParser(),
		new CueParser(null),
		new PlaylistVariantParser(2),
		new PlaylistVariantParser(0),
		new PlaylistVariantParser(1),
	};

	/**
	 * Sort key for a file entry; the natural key is built only for non-directories, so two
	 * directories fall back to collation order.
	 */
	public static final class SortedEntry implements Comparable {
		public SortedEntry(FileEntry file) {
			this.file = file;
			String path = file.getName();
			collationKey = MediaUtils.collationKey(path);
			directory = file.isDirectory();
			if (!directory) {
				String ext = MediaUtils.fileExtension(path);
				priorityExt = AudioExtensions.audioExtensions.contains(ext);
				naturalKey = new NaturalSortKey(path);
			}
		}

		public boolean priorityExt = false;
		public boolean directory;
		public NaturalSortKey naturalKey = null;
		public CollationKey collationKey;
		public FileEntry file;

		// Directories sort last, audio files after the other files
		@Override
		public final int compareTo(Object o) {
			SortedEntry other = (SortedEntry)o;
			if (directory) {
				if (!other.directory) return 1;
			} else {
				if (other.directory) return -1;
			}
			if (priorityExt) {
				if (!other.priorityExt) return 1;
			} else {
				if (other.priorityExt) return -1;
			}
			// Natural ordering applies only when both entries are files; otherwise the collation
			// key decides.
			if (naturalKey != null && other.naturalKey != null) {
				return naturalKey.compareTo(other.naturalKey);
			} else {
				return collationKey.compareTo(other.collationKey);
			}
		}
	}

	public PlaylistLoader(PlayerService service, SharedPreferences prefs) {
		playerService = service;
		this.prefs = prefs;
	}

	/**
	 * Records the path of a tagged track and reports whether it was already seen. Tracks without
	 * tags are never recorded and never count as duplicates. Example: two tagged tracks with path
	 * a.mp3 give false, then true.
	 */
	public static boolean isDuplicate(HashSet<String> urlSet, Track t) {
		if (!t.hasTags()) {
			return false;
		}
		String url = t.path;
		if (urlSet.contains(url)) {
			return true;
		} else {
			urlSet.add(url);
			return false;
		}
	}

	/**
	 * Loads one URI into the player service, adding tracks under the request's generation.
	 * Playlists are parsed into several tracks, folders are scanned recursively, and anything else
	 * becomes a single track. The stream and any HTTP connection are closed in finally on every
	 * path.
	 */
	public final void loadUri(LoadRequest request, HashSet<String> urlSet) throws IOException {
		long generation = request.generation;
		// Skip requests that belong to an outdated load
		synchronized (queue) {
			// scanDirectory calls this for each file, so this check also stops a scan partway once
			// the generation changes.
			if (generation != this.generation) {
				return;
			}
		}

		Uri currentUri = request.uri;
		String url = currentUri.toString();
		String lower = url.toLowerCase(Locale.ENGLISH);
		LoadContext context = new LoadContext();
		BufferedInputStream bin = null;
		HttpConnection conn = null;
		try {
			if ("http".equalsIgnoreCase(currentUri.getScheme()) || "https".equalsIgnoreCase(currentUri.getScheme())) {
				// YouTube links bypass stream parsing: one track is created with the fetched title
				// marked valid, and fetch errors are only logged, so the track is still added.
				if (YoutubeParser.isYoutubeUrl(url)) {
					YoutubeParser parser = new YoutubeParser(url);
					try {
						String videoId = parser.url;
						int videoIdIndex = videoId.indexOf("v=") + 2;
						int videoIdEnd = videoId.indexOf("&", videoIdIndex);
						if (videoIdEnd < 0) {
							videoIdEnd = videoId.length();
						}
						videoId = videoId.substring(videoIdIndex, videoIdEnd);
						parser.fetchStreamUrls(videoId);
					} catch (Throwable e) {
						ErrorLog.log(e);
					}
					String youtubeTitle = parser.title;
					Track t = new Track(context, url);
					TrackMeta tags = t.fileTags;
					synchronized (tags.lock) {
						tags.title = youtubeTitle;
						tags.valid = true;
					}
					try {
						String videoId = parser.url;
						int videoIdIndex = videoId.indexOf("v=") + 2;
						int videoIdEnd = videoId.indexOf("&", videoIdIndex);
						if (videoIdEnd < 0) {
							videoIdEnd = videoId.length();
						}
						videoId = videoId.substring(videoIdIndex, videoIdEnd);
						parser.fetchStreamUrls(videoId);
					} catch (Throwable e) {
						ErrorLog.log(e);
					}
					youtubeTitle = parser.title;
					if (youtubeTitle != null) {
						youtubeTitle = youtubeTitle.trim();
					}
					synchronized (t.path) {
						t.overridePerformer = youtubeTitle;
					}
					playerService.addSong(t, generation);
					playerService.refreshPosition();
					return;
				} else {
					// Other web URLs are opened as a stream, and the URL is kept as the load
					// context's base.
					conn = new HttpConnection(url, false, 0L);
					context.base = url;
					conn.open(null);
					bin = conn.stream;
				}
			} else if ("file".equalsIgnoreCase(currentUri.getScheme())) {
				// Strips the scheme prefix and percent-decodes, so LocalFile gets a plain file
				// system path.
				if (lower.startsWith("file://")) {
					url = url.substring(7);
					lower = url.toLowerCase(Locale.ENGLISH);
				}
				url = Uri.decode(url);
				LocalFile file = new LocalFile(url);
				if (file.isDirectory()) {
					scanDirectory(file, urlSet, generation);
					playerService.refreshPosition();
					return;
				} else {
					context.source = file.getParentFile();
					String ext = MediaUtils.fileExtension(url);
					// Files with a known audio extension get no stream, which later sends them
					// down the single-track path.
					if (!AudioExtensions.audioExtensions.contains(ext)) {
						bin = new BufferedInputStream(file.openStream());
					}
				}
			} else if ("powmnsienskalioak".equalsIgnoreCase(currentUri.getScheme())) {
				ContentResolver resolver = playerService.getContentResolver();
				try {
					Cursor c = resolver.query(
						MediaStore.Audio.Playlists.Members.getContentUri(
							"external",
							Long.parseLong(url.substring(20))
						),
						new String[]{
							MediaStore.Audio.Playlists.Members.DATA,
						},
						null, null, null
					);
					if (c != null) {
						try {
							while (c.moveToNext()) {
								url = c.getString(0);
								if (url != null) {
									Track t = new Track(context, url);
									isDuplicate(urlSet, t);
									t.load(cacheMetadata, playerService, playerService.metadataDatabase);
									playerService.addSong(t, generation);
								}
							}
						} finally {
							c.close();
						}
					}
				} catch (Throwable e) {
					ErrorLog.log(e);
				}
				playerService.refreshPosition();
				return;
			} else if (!"alias".equalsIgnoreCase(currentUri.getScheme()) && !"artist".equalsIgnoreCase(currentUri.getScheme()) && !"genre".equalsIgnoreCase(currentUri.getScheme()) && !"album".equalsIgnoreCase(currentUri.getScheme()) && !"content".equalsIgnoreCase(currentUri.getScheme())) {
				Track t = new Track(context, url);
				if (!isDuplicate(urlSet, t)) {
					t.load(cacheMetadata, playerService, playerService.metadataDatabase);
					playerService.addSong(t, generation);
					playerService.refreshPosition();
				}
				return;
			} else {
				FileEntry file = MediaUtils.openSource(playerService, url, false);
				if (file.isDirectory()) {
					scanDirectory(file, urlSet, generation);
					playerService.refreshPosition();
					return;
				} else {
					context.source = file.getParentFile();
					String ext = MediaUtils.fileExtension(file.getName());
					// Fast mode adds non-playlist files from these sources directly, without
					// opening them to sniff the format or reading metadata. It is governed by a
					// preference, or for WebDavFile by the alias root being "1".
					boolean fast = (file instanceof AliasFile) && prefs.getBoolean("pref_fast_dropbox", true);
					if (!fast) {
						fast = (file instanceof DriveFile) && prefs.getBoolean("pref_fast_gdrive", true);
					}
					if (!fast) {
						if (file instanceof WebDavFile) {
							SourceConfig config = MediaUtils.findAlias(url);
							fast = config != null && "1".equals(config.root);
						}
					}
					if (fast && !AudioExtensions.playlistExtensions.contains(ext)) {
						Track t = new Track(context, url);
						if (!isDuplicate(urlSet, t)) {
							playerService.addSong(t, generation);
							playerService.refreshPosition();
						}
						return;
					}
					if (!AudioExtensions.audioExtensions.contains(ext)) {
						bin = new BufferedInputStream(file.openStream());
					}
				}
			}

			FileBrowser parser = null;
			String charset = null;
			if (bin != null) {
				// The mark lets each probe below rewind; probes read at most 8192 bytes, so the
				// mark stays valid.
				bin.mark(8192);
				// Look for a UTF-8 byte order mark
				byte[] sig = new byte[3];
				int read = bin.read(sig);
				// A read yielding other than three bytes is treated as a plain track, added
				// without parsing or metadata.
				if (read != 3) {
					Track t = new Track(new LoadContext(), url);
					if (!isDuplicate(urlSet, t)) {
						playerService.addSong(t, generation);
						playerService.refreshPosition();
					}
					return;
				}
				int skip;
				if (Arrays.equals(sig, utf8Bom)) {
					charset = "UTF-8";
					skip = 3;
				} else {
					// No BOM: rewind so parsing sees the first bytes.
					bin.reset();
					skip = 0;
				}
				// These extensions skip probing; .m3u8 is always read as UTF-8, while the others
				// keep any BOM result or fall back to detection.
				if (lower.endsWith(".m3u") || lower.endsWith(".m3u8") || lower.endsWith(".ram")) {
					if (lower.endsWith(".m3u8")) {
						charset = "UTF-8";
					}
					parser = new M3uParser(true);
				} else {
					for (FileBrowser p: parsers) {
						FileBrowser newParser = p.newParser();
						// Each probe restarts just after any BOM.
						bin.reset();
						bin.skip(skip);
						if (newParser.canOpen(new LimitedInputStream(bin, 8192))) {
							parser = newParser;
							bin.reset();
							bin.skip(skip);
							break;
						}
					}
				}
			}
			String text = null;
			// The body ends by returning, except when the track's tags carry an embedded cue
			// sheet; that sets parser and text, and the loop condition then ends it.
			while (parser == null) {
				context = new LoadContext();
				Track t = new Track(context, url);
				if (isDuplicate(urlSet, t)) {
					return;
				}
				if (needsMetadata(t)) {
					t.load(cacheMetadata, playerService, playerService.metadataDatabase);
					if (!prefs.getBoolean("pref_ignore_cuesheet", false)) {
						String cuesheet = t.fileTags.getTag("cuesheet");
						if (cuesheet != null) {
							parser = new CueParser(t.path);
							text = cuesheet;
							continue;
						}
					}
				}
				playerService.addSong(t, generation);
				playerService.refreshPosition();
				return;
			}
			// Stream content is decoded and parsed; an embedded cue sheet is parsed with a fresh
			// context instead.
			if (text == null) {
				text = readText(bin, charset);
				parser.handleFile(context, text);
			} else {
				context = new LoadContext();
				parser.handleFile(context, text);
			}
			for (int i = 0, to = parser.items.size(); i < to; ++i) {
				Track t = (Track) parser.items.get(i);
				// Return value ignored: entries are only recorded, so a playlist may add the same
				// path more than once.
				isDuplicate(urlSet, t);
				// Cue sheet tracks are always loaded, whatever needsMetadata says.
				if (needsMetadata(t) || parser instanceof CueParser) {
					t.load(cacheMetadata, playerService, playerService.metadataDatabase);
				}
				playerService.addSong(t, generation);
			}
			playerService.refreshPosition();
		} finally {
			try {
				if (bin != null) {
					bin.close();
				}
			} catch (Exception e) {
				ErrorLog.log(e);
			}
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * False only for alias paths whose config kind is 2 or 3 with the matching fast preference on
	 * (default on), or kind 5 with root equal to "1". Every other path, including aliases with no
	 * config, needs metadata.
	 */
	public final boolean needsMetadata(Track t) {
		String path = t.path;
		if (!path.startsWith("alias://")) {
			return true;
		}
		SourceConfig config = MediaUtils.findAlias(path);
		if (config != null) {
			if (config.kind == 2) {
				return !prefs.getBoolean("pref_fast_dropbox", true);
			}
			if (config.kind == 3) {
				return !prefs.getBoolean("pref_fast_gdrive", true);
			}
			if (config.kind == 5) {
				return !"1".equals(config.root);
			}
		}
		return true;
	}

	/**
	 * Reads the whole stream into one string, ending every line with \n. With no encoding given,
	 * it guesses one from up to 2048 bytes and then resets to the caller's mark, so the stream
	 * must be marked before those bytes. Empty input, a null detection result (Charset.forName
	 * rejects null) or an unsupported name all fall back to UTF-8.
	 */
	public static String readText(BufferedInputStream inputStream, String encoding) throws IOException {
		BufferedReader reader;
		StringBuilder builder = new StringBuilder();
		if (encoding == null) {
			@SuppressWarnings("resource")
			final InputStream lin = new LimitedInputStream(inputStream, 2048);
			try {
				UniversalDetector detector = new UniversalDetector();
				byte[] buffer = new byte[2048];
				int read = lin.read(buffer);
				if (read > 0) {
					detector.handleData(buffer, 0, read);
					detector.dataEnd();
					encoding = detector.getDetectedCharset();
					Charset.forName(encoding);
				} else {
					encoding = "UTF-8";
				}
			} catch (Throwable t) {
				ErrorLog.log(t);
				encoding = "UTF-8";
			}
			inputStream.reset();
		}
		reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append("\n");
			}
		} finally {
			reader.close();
		}
		return builder.toString();
	}

	/**
	 * Adds every file under dir depth first, passing each non-directory through loadUri with
	 * generation gen, so nested playlists are expanded. A null or empty listing adds nothing.
	 */
	public final void scanDirectory(FileEntry dir, HashSet<String> urlSet, long gen) throws IOException {
		FileEntry[] files = dir.listFiles(new ErrorLog());
		if (files == null || files.length <= 0) {
			return;
		}
		final int count = files.length;
		final SortedEntry[] list = new SortedEntry[count];

		for (int i = 0; i < files.length; ++i) {
			list[i] = new SortedEntry(files[i]);
		}

		// A folder that keeps its listing order is left unsorted.
		if (!dir.keepsOrder()) {
			Arrays.sort(list);
		}
		for (int i = 0; i < count; ++i) {
			SortedEntry entry = list[i];
			if (entry.file.isDirectory()) {
				scanDirectory(entry.file, urlSet, gen);
			} else {
				Uri uri = MediaUtils.toUri(entry.file);
				loadUri(new LoadRequest(uri, gen), urlSet);
			}
		}
	}

	/**
	 * Queues a metadata write for the loader thread and wakes it if it is waiting.
	 */
	public final void enqueue(String path, TrackMeta tags) {
		synchronized (queue) {
			queue.add(new MetadataRequest(path, tags));
			queue.notifyAll();
		}
	}

	@Override
	public final void run() {
		Request request;
		LoadRequest loadRequest;
		HashSet<String> urlSet = new HashSet<String>();
		for (;;) {
			try {
				boolean empty;
				synchronized (queue) {
					empty = queue.isEmpty();
				}
				// Clears the loading flag only when the queue is found empty before blocking, so
				// notifications show idle between batches.
				if (empty) {
					synchronized (PlayerService.LOCK) {
						playerService.playlistLoading = false;
						playerService.refreshNotifications(true, true, false);
					}
				}
				synchronized (queue) {
					while (queue.isEmpty()) {
						try {
							queue.wait();
						} catch (Exception e) {
							ErrorLog.log(e);
						}
					}
					request = queue.removeFirst();
				}
				synchronized (PlayerService.LOCK) {
					playerService.playlistLoading = true;
					playerService.refreshNotifications(true, true, false);
				}
				// Duplicate tracking is per request: a path seen in an earlier request can be
				// added again.
				urlSet.clear();
				cacheMetadata = prefs.getBoolean("pref_cache_metadata", true);
				try {
					if (request instanceof LoadRequest) {
						loadRequest = (LoadRequest)request;
						if (loadRequest.uris != null) {
							for (Uri uri: loadRequest.uris) {
								int prevSize = urlSet.size();
								try {
									loadUri(new LoadRequest(uri, loadRequest.generation), urlSet);
								} catch (Throwable t) {
									// If loading threw before any path was recorded, the raw URI
									// is added as a fallback track.
									if (urlSet.size() == prevSize) {
										playerService.addSong(new Track(new LoadContext(), uri.toString()), loadRequest.generation);
										playerService.refreshPosition();
									}
								}
							}
						} else if (loadRequest.playlist != null) {
							LoadContext context = new LoadContext();
							List<FileInfo> files = loadRequest.playlist.entries;
							int to = files.size();
							for (int i = 0; i < to; ++i) {
								FileInfo f = loadRequest.playlist.entries.get(i);
								synchronized (queue) {
									// Stops as soon as a newer generation is set.
									if (loadRequest.generation != generation) {
										break;
									}
								}
								Track track = new Track(context, f.path, f.artist, f.title, f.start, f.rank);
								track.endOffset = f.end;
								if (needsMetadata(track) || track.hasOffset()) {
									track.load(cacheMetadata, playerService, playerService.metadataDatabase);
								}
								// The entry at selectedIndex is inserted with the playlist's
								// modification time rather than appended.
								if (i == loadRequest.playlist.selectedIndex) {
									playerService.insertSong(track, loadRequest.generation, loadRequest.playlist.lastModified);
								} else {
									playerService.addSong(track, loadRequest.generation);
								}
							}
							playerService.refreshPosition();
						} else {
							int to = loadRequest.paths.size();
							SortedEntry[] list = new SortedEntry[to];
							for (int i = 0; i < to; ++i) {
								FileEntry file = MediaUtils.openSource(playerService, loadRequest.paths.get(i), false);
								list[i] = new SortedEntry(file);
							}
							// Unlike scanDirectory, path lists are always sorted.
							Arrays.sort(list);
							for (int i = 0; i < to; ++i) {
								SortedEntry f = list[i];
								String url = f.file.getUrl();
								// Skips paths already recorded in this request, for example when
								// an earlier folder in the list already covered them.
								if (!urlSet.contains(url)) {
									int prevSize = urlSet.size();
									try {
										loadUri(new LoadRequest(MediaUtils.toUri(f.file), loadRequest.generation), urlSet);
									} catch (Throwable t) {
										if (urlSet.size() == prevSize) {
											playerService.addSong(new Track(new LoadContext(), url), loadRequest.generation);
											playerService.refreshPosition();
										}
									}
								}
							}
						}
					} else if (request instanceof MetadataRequest) {
						MetadataRequest metadataRequest = (MetadataRequest)request;
						String path = metadataRequest.path;
						TrackMeta tags = metadataRequest.tags;
						FileEntry f = MediaUtils.openSource(playerService, path, false);
						long lastModified = f.lastModified();
						CacheState state = playerService.metadataDatabase.loadMetadata(path, lastModified);
						// Tags are written only when no entry exists for this path and time, or
						// the existing entry is stale. The last argument tells store whether an
						// entry existed.
						if (state == null || state.stale) {
							playerService.metadataDatabase.saveMetadata(path, lastModified, tags, state != null);
						}
					} else if (request instanceof ClearCacheRequest) {
						playerService.metadataDatabase.clearAll();
					} else {
						BookmarkDatabase db = playerService.bookmarkDb;
						synchronized (db.lock) {
							try {
								SQLiteDatabase database = db.getWritableDatabase();
								try {
									database.delete("favorites", null, null);
								} finally {
									database.close();
								}
							} catch (Throwable t) {
								db.reportError(t);
							}
						}
					}
				} finally {
					// Closes the metadata database handles after each request when caching was on.
					if (cacheMetadata) {
						playerService.metadataDatabase.closeAll();
					}
				}
			} catch (Throwable t) {
				ErrorLog.log(t);
			}
		}
	}
}
