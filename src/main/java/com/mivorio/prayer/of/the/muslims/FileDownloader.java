/*
 * Runs a download service in which onStartCommand records each request's FROM_URI in a shared map
 * and passes the intent on, and onHandleIntent then handles one request at a time on the worker
 * thread. A request is answered at once when it was cancelled or its file exists; otherwise
 * download() streams the response into a side file. Between chunks download() checks the map, so a
 * cancel recorded on the main thread stops it. At the end the side file is renamed into place.
 * Every outcome leaves as a local broadcast built by reply(), and the URI leaves the map when its
 * request is done.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and answers with local broadcasts
 * that carry every extra of the request: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * The CANCEL action stops the download of its FROM_URI, whether it runs or waits in the queue.
 */
public class FileDownloader extends IntentService {

    /**
     * A request with this action cancels the download of its FROM_URI; any other action starts a
     * download.
     */
    private static final String ACTION_CANCEL = "com.mivorio.prayer.of.the.muslims.FileDownloader.action.CANCEL";
    /**
     * reply() appends the outcome, so a progress report goes out as this prefix followed by
     * PROGRESS.
     */
    private static final String BROADCAST = "com.mivorio.prayer.of.the.muslims.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key read from requests and added to replies, for example this prefix
     * followed by FROM_URI.
     */
    private static final String EXTRA = "com.mivorio.prayer.of.the.muslims.extra.";

    // URIs queued or downloading, and whether they were cancelled
    private final Map<String, Boolean> mQueued = Collections.synchronizedMap(new HashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a cancel is seen while the worker downloads. The cancel also
     * goes through the queue, where it does nothing, so the service stops when the queue ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if(fromUri != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel only marks a URI already in the map, so cancelling a URI that was never
                // requested leaves no entry behind.
                if(mQueued.containsKey(fromUri)) {
                    mQueued.put(fromUri, true);
                }
            } else {
                // A new request sets the flag back to false, so an earlier cancel of the same URI
                // does not stop it.
                mQueued.put(fromUri, false);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach the queue through super.onStartCommand; their work was already
        // done in onStartCommand.
        if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // written beside the file and renamed when complete, so a file in the cache is always whole
        File part = new File(file.getPath() + ".part");

        try {
            // Cancelled while waiting in the queue: answered without opening a connection.
            if(isCancelled(fromUri)) {
                send(reply(intent, "CANCELLED"));
            } else if(file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                // An existing file counts as downloaded unless OVERWRITE is true.
                send(reply(intent, "DOWNLOADED"));
            } else {
                download(intent, fromUri, part, file);
            }
        } catch (IOException e) {
            // Any failure, including a malformed URL, an HTTP error or a failed rename, drops the
            // partial side file before ERROR is sent with the exception text.
            part.delete();
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            // Runs on every outcome, so a later request for the same URI starts with no cancel
            // flag.
            mQueued.remove(fromUri);
        }
    }

    private void download(Intent request, String fromUri, File part, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Only 200 passes; for example a 404 becomes an IOException and an ERROR broadcast
            // whose ERROR_MESSAGE contains "HTTP 404".
            int code = connection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            // "text/html; charset=utf-8" counts as "text/html"
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // List entries must be lower case and without parameters to match.
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }

            // HttpURLConnection gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long current = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS report.
            long lastProgress = 0;

            send(reply(request, "DOWNLOADING"));

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so after a cancel the side file holds only the
                    // chunks written before it.
                    if(isCancelled(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    current += count;

                    // at most two progress reports a second
                    long now = System.currentTimeMillis();
                    if(now - lastProgress >= 500) {
                        lastProgress = now;
                        send(reply(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", current)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }

            // The streams are closed by now, so the side file can be deleted or renamed; a cancel
            // that came after the last chunk is also caught here.
            if(isCancelled(fromUri)) {
                part.delete();
                send(reply(request, "CANCELLED"));
            } else if(part.renameTo(file)) {
                send(reply(request, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            // Runs on exceptions too, before the catch in onHandleIntent.
            connection.disconnect();
        }
    }

    private boolean isCancelled(String fromUri) {
        // False for a URI absent from the map, as after its request has finished.
        return Boolean.TRUE.equals(mQueued.get(fromUri));
    }

    // the answer carries the request's extras
    private static Intent reply(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell from the copied FROM_URI and TO_PATH which request an answer belongs
        // to; PROGRESS and ERROR add their own extras on top.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
