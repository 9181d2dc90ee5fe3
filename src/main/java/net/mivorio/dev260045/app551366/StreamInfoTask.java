/*
 * Turns a stream URL into TrackMetadata in two phases. doInBackground builds the server's /7.html
 * URL and fetches at most MAX_PAGE bytes. It decodes them with decode, hands the text to
 * TrackMetadata.parse and returns either the metadata or an ERROR_ code as an Integer.
 * onPostExecute then delivers that result to the one listener the constructor set. The url field
 * carries the stream URL from doInBackground to onPostExecute for onError.
 */
package net.mivorio.dev260045.app551366;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the status page /7.html of the server of a stream URL and parses its status line.
 * Such servers send the page to browsers only, so the request names a browser as its agent.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /** Two-method callback: a failure calls onError, then onMetadata(null). */
    public interface Listener {

        /** url is the stream URL the task was given; code is one of the ERROR_ values. */
        void onError(String url, int code);

        void onMetadata(TrackMetadata metadata);
    }

    /** The reply is no status line (or is audio, or too long to be one). */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** No connection or no reply in time; may pass. */
    public static final int ERROR_NETWORK = -2;
    /** An HTTP status other than 200, or a URL with no http(s) status page. */
    public static final int ERROR_HTTP = -3;

    private static final String USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Used for both connect and read, so a silent server gives ERROR_NETWORK after about ten
     * seconds in either phase.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Cap on the bytes read; a longer page is cut off at this length before parsing.
     */
    private static final int MAX_PAGE = 8192;

    /**
     * Exactly one of the two listeners is non-null, depending on which constructor was used;
     * onPostExecute checks listener first.
     */
    private final Listener streamListener;
    private final TrackInfoTask.Listener listener;
    /**
     * Written by doInBackground and read by onPostExecute for onError.
     */
    private String url;

    public StreamInfoTask(Listener l) {
        streamListener = l;
        listener = null;
    }

    public StreamInfoTask(TrackInfoTask.Listener l) {
        streamListener = null;
        listener = l;
    }

    /** Returns the TrackMetadata, or the error code. */
    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        URL page;
        try {
            URL stream = new URL(url);
            // Any other scheme, such as rtsp, gives ERROR_HTTP without a request.
            if (!stream.getProtocol().equals("http") && !stream.getProtocol().equals("https")) {
                return ERROR_HTTP;
            }
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            return ERROR_HTTP;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Any status but 200 gives ERROR_HTTP.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_HTTP;
                }
                String type = connection.getContentType();
                // An audio Content-Type means the server answered with the stream itself, which is
                // not read.
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("audio/")) {
                    return ERROR_NOT_STATUS_PAGE;
                }
                byte[] body = new byte[MAX_PAGE];
                int length = 0;
                InputStream in = connection.getInputStream();
                // read may return fewer bytes than asked, so the loop keeps filling from length
                // until the buffer is full or read returns 0 or -1.
                for (int n; length < MAX_PAGE && (n = in.read(body, length, MAX_PAGE - length)) > 0; ) {
                    length += n;
                }
                TrackMetadata metadata = TrackMetadata.parse(decode(body, length, type));
                // parse returning null means the text was no status line.
                return metadata != null ? metadata : ERROR_NOT_STATUS_PAGE;
            } finally {
                // Runs on every return from the inner block, including the error codes.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Connect, read and timeout failures all end here.
            return ERROR_NETWORK;
        }
    }

    /** In the Content-Type's charset; without one UTF-8, or ISO-8859-1 if it is not UTF-8. */
    private static String decode(byte[] body, int length, String type) {
        // Found case-insensitively; the name is then cut from the original string at the same
        // offset.
        int charset = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (charset >= 0) {
            try {
                // Example: text/html; charset="UTF-8"; x=y gives UTF-8, the text after charset= up
                // to the next semicolon with quotes removed and trimmed.
                String name = type.substring(charset + 8).split(";")[0].replace("\"", "").trim();
                return new String(body, 0, length, name);
            } catch (UnsupportedEncodingException e) {
                // Decoded as without a charset.
            }
        }
        try {
            // A strict decoder throws on malformed bytes instead of replacing them, and that throw
            // triggers the fallback.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body, 0, length)).toString();
        } catch (CharacterCodingException e) {
            // ISO-8859-1 maps every byte to a char, so this decoding cannot fail.
            return new String(body, 0, length, StandardCharsets.ISO_8859_1);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // result is either TrackMetadata or an Integer error code from doInBackground.
        TrackMetadata metadata = result instanceof TrackMetadata ? (TrackMetadata) result : null;
        if (listener != null) {
            // This listener gets null on failure and never sees the code.
            listener.onTrackInfo(metadata);
            return;
        }
        if (metadata == null) {
            // Any result that is not metadata is an Integer from doInBackground, so the cast
            // holds; onMetadata(null) follows.
            streamListener.onError(url, (Integer) result);
        }
        streamListener.onMetadata(metadata);
    }
}
