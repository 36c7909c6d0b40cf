/*
 * Turns a video URL with a v= parameter into direct stream URLs by querying a video info endpoint
 * and rebuilding each stream's query string. getFirstStreamUrl extracts the id and calls
 * fetchStreamUrls. fetchStreamUrls downloads the form-encoded info text and splits it into
 * key=value pieces. From url_encoded_fmt_stream_map it builds one URL per stream, and from title
 * it keeps the last value seen. removeParam trims trailing fields glued onto a parameter value.
 */
package app.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class YoutubeParser {

    /**
     * Keys dropped from every rebuilt stream URL; a key repeated within one stream is dropped as
     * well.
     */
    public static final ArrayList<String> ignoredParams = new ArrayList<String>();

    static {
        ignoredParams.add("stereo3d");
        ignoredParams.add("type");
        ignoredParams.add("fallback_host");
        ignoredParams.add("quality");
    }

    public static boolean isYoutubeUrl(final String url) {
        return url.startsWith("https://www.youtube.com") ||
               url.startsWith("https://m.youtube.com") ||
               url.startsWith("https://youtube.com") ||
               url.startsWith("https://www.youtube.pl") ||
               url.startsWith("https://m.youtube.pl") ||
               url.startsWith("https://youtube.pl") ||
               url.startsWith("http://www.youtube.com") ||
               url.startsWith("http://m.youtube.com") ||
               url.startsWith("http://youtube.com") ||
               url.startsWith("http://www.youtube.pl") ||
               url.startsWith("http://m.youtube.pl") ||
               url.startsWith("http://youtube.pl");
    }

    /**
     * Base address of the video info endpoint; a setting so another host can stand in for it.
     */
    public static String infoUrl = "http://www.youtube.com/get_video_info";

    public String url;
    public String title;

    public YoutubeParser(String u) {
        url = u;
        title = u;
    }

    /**
     * start must occur in piece. The cut runs from start to the end of piece when end is "_end_",
     * otherwise up to (not including) the next end; every occurrence of that text is then removed.
     * Example: "itag=22,quality=hd720" with ",quality=" and "_end_" gives "itag=22".
     */
    public static String removeParam(final String piece, final String start, String end) {

        final int i = piece.indexOf(start);

        String junk = null;

        if (end.equals("_end_")) {
            junk = piece.substring(i, piece.length());
        } else {
            final int j = piece.indexOf(end, i);
            junk = piece.substring(i, j);
        }

        return piece.replace(junk, "");
    }

    public final String[] fetchStreamUrls(final String id) throws IOException {

        final BufferedReader reader = new BufferedReader(
            new StringReader(
                MediaUtils.httpRequest(
                    infoUrl+"?video_id="+id+"&asv=3&el=detailpage&hl=en_US",
                    "GET",
                    null,
                    false
                )
            )
        );

        final List<String> urls = new LinkedList<String>();

        while (true) {

            final String line = reader.readLine();

            if (line == null)
                break;

            // Each line is split into key=value pieces; only url_encoded_fmt_stream_map and title
            // are used.
            final String[] pieces = line.split("&");

            for (final String p : pieces) {

                final String type = p.substring(0, p.indexOf('='));
                String data = p.substring(p.indexOf('=') + 1);

                if (type.equals("url_encoded_fmt_stream_map")) {

                    try {
                        // The stream map is decoded once to expose its url= separators, and each
                        // stream is decoded again below.
                        data = URLDecoder.decode(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    // Text before the first "url=" also becomes a stream entry; when it is empty
                    // it builds an empty URL, which the check below discards.
                    final String[] streams = data.split("url=");

                    for (String s : streams) {

                        try {
                            s = URLDecoder.decode(s, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }

                        // The prefix up to and including '?' starts the URL; with no '?', indexOf
                        // gives -1, the prefix is empty and the whole string is read as
                        // parameters.
                        final StringBuilder buffer = new StringBuilder(s.substring(0, s.indexOf('?') + 1));

                        final String[] params = s.substring(s.indexOf('?') + 1).split("&");

                        final List<String> paramList = new LinkedList<String>();

                        boolean first = true;

                        for (String param : params) {

                            String key = null;

                            try {
                                key = param.substring(0, param.indexOf('='));
                            } catch(Exception e) {
                                ErrorLog.log(e);
                                key = param;
                            }

                            if (paramList.contains(key) || ignoredParams.contains(key)) {
                                continue;
                            }

                            paramList.add(key);

                            // sig is renamed: "sig=ABC" becomes "signature=ABC", with substring(4)
                            // skipping the four characters "sig=".
                            if (key.equals("sig")) {
                                buffer.append(first ? "" : "&");
                                buffer.append("signature=").append(param.substring(4));
                            } else {
                                // A value can carry other fields after a comma; removeParam cuts
                                // those tails off.
                                if (param.contains(",quality=")) {
                                    param = removeParam(param, ",quality=", "_end_");
                                }
                                if (param.contains(",type=")) {
                                    param = removeParam(param, ",type=", "_end_");
                                }
                                if (param.contains(",fallback_host")) {
                                    param = removeParam(param, ",fallback_host", ".com");
                                }
                                buffer.append(first ? "" : "&").append(param);
                            }

                            // Every kept parameter after the first is preceded by "&".
                            if (first) {
                                first = false;
                            }
                        }

                        final String streamUrl = buffer.toString();

                        boolean ok = false;

                        // A stream is kept when it starts with http, or when it contains both
                        // signature= and factor=.
                        if (streamUrl.startsWith("http")) {
                            ok = true;
                        } else if (streamUrl.contains("signature=") && streamUrl.contains("factor=")) {
                            ok = true;
                        }

                        if (ok) {
                            urls.add(streamUrl);
                        }
                    }

                } else if (type.equals("title")) {
                    data = data.replace("+", "%20");
                    try {
                        data = URLDecoder.decode(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    // A later title piece overwrites an earlier one.
                    title = data;
                }
            }
        }

        return urls.toArray(new String[0]);
    }

    public final String getFirstStreamUrl() {
        try {
            // The id runs from just after the first "v=" to the next "&" or the end; without "v=",
            // indexOf gives -1 and a becomes 1. Any failure, including indexing [0] of an empty
            // result, is logged, and the original url is returned.
            final int a = url.indexOf("v=") + 2;
            int b = url.indexOf("&", a);
            if (b < 0)
                b = url.length();

            return fetchStreamUrls(url.substring(a, b))[0];

        } catch (Throwable e) {
            ErrorLog.log(e);
        }
        return url;
    }
}
