/*
 * Static helpers used in sequence. openConnection yields a connected response below 400,
 * isUnacceptableContentType lets the caller reject it by media type, and downloadToFile drains it
 * into a file while reporting to a ProgressCallback that can stop it. downloadToFile disconnects
 * the connection in every outcome.
 */
package net.mivorio.dev260045.app551366;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers of the file downloader.
 */
public final class NetworkUtils {

    /**
     * Told of a download's size and progress; onProgress returns true to cancel.
     */
    interface ProgressCallback {
        /**
         * Bytes between progress reports; it is read again after each report, so the callback may
         * change it mid-download.
         */
        int getProgressStep();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private NetworkUtils() {
    }

    /**
     * Connects, following up to 5 redirects (also between http and https). A status of 400 or
     * more throws, FileNotFoundException for 404.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> extraHeaders, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            // Redirects are followed by hand so that they can cross between http and https, which
            // HttpURLConnection's own redirect following does not do.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (extraHeaders != null) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // The counter allows five redirects. A sixth 3xx, or a 3xx without Location, is
            // returned to the caller as it is.
            if (code >= 300 && code < 400 && location != null && redirects < 5) {
                connection.disconnect();
                target = new URL(target, location);
            } else if (code >= 400) {
                connection.disconnect();
                // The exception names the url first asked for, not the last redirect target.
                throw code == 404 ? new FileNotFoundException(url) : new IOException("HTTP " + code + ": " + url);
            } else {
                return connection;
            }
        }
    }

    /** True when the response's media type is one of mimeTypes; a missing type is acceptable. */
    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        // Parameters after ';' and letter case are dropped: "Text/HTML; charset=UTF-8" is checked
        // as "text/html".
        return type != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Streams the response into target.part and renames that onto target when complete. A cancel
     * from the callback or an error deletes the partial file.
     */
    static void downloadToFile(HttpURLConnection connection, File target, ProgressCallback callback) throws IOException {
        // An unknown length (-1) is reported as 0.
        callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
        target.getParentFile().mkdirs();
        File part = new File(target.getPath() + ".part");
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            // next is the byte count at which the next report fires. With full 8192-byte reads and
            // a step of 65536, reports come at 65536, 131072 and so on.
            long next = callback.getProgressStep();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                bytes += n;
                if (bytes >= next) {
                    if (callback.onProgress(bytes)) {
                        return;
                    }
                    next = bytes + callback.getProgressStep();
                }
            }
            // A final report always carries the total, and the callback can still cancel here,
            // before the rename.
            if (callback.onProgress(bytes)) {
                return;
            }
            complete = true;
        } finally {
            connection.disconnect();
            // complete stays false after a cancel return or an exception, so the partial file is
            // removed; after success it is kept for the rename.
            if (!complete) {
                part.delete();
            }
        }
        // target appears only once the download is whole, so whoever reads target never sees a
        // partial file.
        if (!part.renameTo(target)) {
            throw new IOException("Unable to rename " + part + " to " + target);
        }
    }
}
