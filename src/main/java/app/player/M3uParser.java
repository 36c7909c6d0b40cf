/*
 * Parses M3U playlist text into Track items: canOpen sniffs a stream for the #EXTM3U header, and
 * handleFile walks the text line by line, pairing each #EXTINF line with the entry line after it.
 * The parser made by newParser insists on the header, while one built with allowNoHeader true also
 * accepts plain path lists. The Matcher kept between loop rounds is the only state that links one
 * line to the next.
 */
package app.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3uParser extends FileBrowser {
    public final boolean allowNoHeader;

    public M3uParser(boolean allowNoHeader) {
        this.allowNoHeader = allowNoHeader;
    }

    @Override
    public final FileBrowser newParser() {
        return new M3uParser(false);
    }

    @Override
    public final boolean canOpen(LimitedInputStream input) {
        byte[] buffer = new byte[7];
        try {
            if (input.read(buffer) != 7) {
                return false;
            }
            return new String(buffer, "UTF-8").toUpperCase(Locale.ENGLISH).equals("#EXTM3U");
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final boolean handleFile(LoadContext context, String text) throws IOException {
        boolean hasHeader = false;
        // For example, "#EXTINF:215,Artist - Song" gives duration 215
        // and title "Artist - Song".
        Pattern pattern = Pattern.compile("#EXTINF:(-1|\\d+),(.+)", Pattern.CASE_INSENSITIVE);
        BufferedReader reader = new BufferedReader(new StringReader(text));
        try {
            // holds the #EXTINF match that describes the next entry line
            Matcher m = null;
            for (; ; ) {
                String path;
                int duration;
                path = reader.readLine();
                if (path == null) {
                    break;
                }
                path = path.trim();
                if (!(path.length() == 0)) {
                    // Without allowNoHeader, the first non-blank line must be #EXTM3U in any
                    // letter case, or the whole text is rejected with false; the header line
                    // itself adds no track.
                    if (!allowNoHeader) {
                        if (!hasHeader) {
                            hasHeader = path.equalsIgnoreCase("#EXTM3U");
                            if (!hasHeader) {
                                return false;
                            }
                            continue;
                        }
                    }
                    if (m == null) {
                        m = pattern.matcher(path);
                        if (!m.matches()) {
                            // Lines starting with '#' that are not #EXTINF are skipped; any other
                            // line is a bare path with no title or duration.
                            if (path.charAt(0) == '#') {
                                m = null;
                            } else {
                                  this.items.add(new Track(context, path));
                                  m = null;
                            }
                        }
                    } else {
                        duration = -1;
                        try {
                            // A duration too large for int fails to parse, is logged, and the
                            // track keeps -1.
                            duration = Integer.parseInt(m.group(1));
                        } catch (NumberFormatException e) {
                            ErrorLog.log(e);
                        }
                          // The line after an #EXTINF is taken as the path whatever it holds, even
                          // if it starts with '#'.
                          this.items.add(new Track(context, path, m.group(2), duration));

                        m = null;
                    }
                }
            }
        } finally {
            reader.close();
        }
        return true;
    }
}
