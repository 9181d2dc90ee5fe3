/*
 * Runs downloads one at a time on an IntentService worker thread, writing a URL's body to a file
 * and reporting each stage as a local broadcast. onHandleIntent reads the request extras, and
 * downloadFile opens the connection under a Wi-Fi lock and streams the body through
 * ProgressListener; the outcome is then announced as DOWNLOADED, CANCELLED or ERROR. Cancel
 * requests are acted on in onStartCommand on the main thread, before they are queued, by setting
 * the volatile cancelled flags that the worker and listener read. Every broadcast copies the
 * extras of the request intent, so receivers can match replies to their own requests.
 */
package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app551366.FileDownloader.action.CANCEL";
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app551366.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app551366.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "net.mivorio.dev260045.app551366.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app551366.extra.PROGRESS_BYTES";
    private static final String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app551366.extra.TIMESTAMP";
    static final String ACTION_CANCELLED = "net.mivorio.dev260045.app551366.FileDownloader.broadcast.CANCELLED";
    static final String ACTION_DOWNLOADED = "net.mivorio.dev260045.app551366.FileDownloader.broadcast.DOWNLOADED";
    static final String ACTION_DOWNLOADING = "net.mivorio.dev260045.app551366.FileDownloader.broadcast.DOWNLOADING";
    static final String ACTION_ERROR = "net.mivorio.dev260045.app551366.FileDownloader.broadcast.ERROR";
    static final String ACTION_PROGRESS = "net.mivorio.dev260045.app551366.FileDownloader.broadcast.PROGRESS";
    static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app551366.extra.TOTAL_BYTES";
    private static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app551366.extra.TO_PATH";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app551366.extra.UNACCEPTABLE_MIME_TYPES";
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after a download, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Together with timestamp, identifies the running download so a cancel request can be matched
     * against it; a timestamp of 0 means the request carried none.
     */
    private volatile String fromUri;
    /**
     * Recreated for each download; onStartCommand and onDestroy set its cancelled flag so the next
     * progress callback reports cancellation.
     */
    ProgressListener listener;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false, or null after an
     * IOException, which it reports as an ERROR broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent baseIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File outputFile = new File(toPath);
        // A directory target gets a file name guessed from the URL, so a URL ending in report.pdf
        // is written to toPath/report.pdf.
        if (outputFile.isDirectory()) {
            String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outputFile = new File(outputFile, guessedFileName);
        }
        // Skips the network and hands back the existing file, which onHandleIntent then announces
        // as DOWNLOADED.
        if (!overwrite && outputFile.exists()) {
            return outputFile;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it no matter how
                // often acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String absolutePath = outputFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Caller extras go in first so the explicit FROM_URI and TO_PATH below overwrite any
            // keys of the same name.
            if (baseIntent != null) {
                intent.putExtras(baseIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, absolutePath);
            this.broadcastManager.sendBroadcast(intent);
            // A fresh listener per download, given a copy of the request intent, so a cancel flag
            // set on an earlier listener does not carry over.
            this.listener = new ProgressListener(fromUri, new Intent(baseIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = NetworkUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type is thrown as FileNotFoundException so the IOException
                // handler below turns it into an ERROR broadcast carrying that message.
                if (unacceptableMimeTypes != null && NetworkUtils.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                NetworkUtils.downloadToFile(connection, outputFile, this.listener);
            }
            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), baseIntent);
            return null;
        } finally {
            // Checked with isHeld because acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Sends CANCELLED with the request's extras plus the source URI.
     */
    private void broadcastCancelled(String fromUri, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with the request's extras, the source URI and the message; a null message is
     * sent as given.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service flags any running download as cancelled, and the listener then
        // returns true from its next progress call.
        this.cancelled = true;
        if (this.listener != null) {
            this.listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach this queue through super.onStartCommand, but they were
        // already handled there, so they are dropped.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Cleared per request so that a cancel aimed at an earlier download does not abort this
        // one.
        this.cancelled = false;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancelled request reports CANCELLED here even if a file came back, in addition to the
        // broadcast onStartCommand sent. A null result without cancellation was already reported
        // by downloadFile.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (downloadedFile != null) {
            String filePath = downloadedFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(ACTION_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, this.fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, filePath);
            this.broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                boolean timestampMatches;
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel applies unless both timestamps are set and the cancel is older. With a
                // running timestamp of 1000, a cancel stamped 900 is ignored, while 1000, 1200 or
                // 0 match.
                if (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp) {
                    timestampMatches = true;
                } else {
                    timestampMatches = false;
                }
                // A null URI cancels whatever is running and an empty URI cancels nothing;
                // otherwise the URI and the timestamp must both match.
                if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && timestampMatches)) {
                    this.cancelled = true;
                    if (this.listener != null) {
                        this.listener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives progress during a download and rebroadcasts it as PROGRESS together with the
     * request extras.
     */
    private final class ProgressListener implements NetworkUtils.ProgressCallback {
        /**
         * Set from the main thread by onStartCommand and onDestroy and handed back to the caller
         * from onProgress.
         */
        boolean cancelled;
        private Intent baseIntent;
        private String fromUri;
        private long totalBytes;

        ProgressListener(String fromUri, Intent baseIntent) {
            this.fromUri = fromUri;
            this.baseIntent = baseIntent;
        }

        @Override
        public final int getProgressStep() {
            // The step is five percent of the total, but at least 2097152 bytes. A 100000000-byte
            // file gives 5000000, while a 10485760-byte file gives 524288 and so 2097152, and an
            // unknown total of 0 also gives 2097152.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts go out, and the return value passes the
            // flag back to the caller.
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.baseIntent != null) {
                    intent.putExtras(this.baseIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, this.fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until this is called, so any earlier PROGRESS broadcasts carry a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
