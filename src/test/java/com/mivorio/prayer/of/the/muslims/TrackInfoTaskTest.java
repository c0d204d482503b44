/*
 * Robolectric tests for three background tasks. StreamInfoTask reads what a stream server reports
 * and passes either the parsed info or an error code with the page to a DialogCallback.
 * AssetInfoTask and FileInfoTask read tags and pass title, album, artist and year to a
 * TrackInfoTask.Listener. Each test runs a task, waits for it, drains the main looper so the
 * callback fires, then asserts. The stream tests use real loopback HTTP servers, while the tag
 * tests register canned metadata with ShadowMediaMetadataRetriever.
 */
package com.mivorio.prayer.of.the.muslims;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Records whichever callback the task makes. The other fields stay null or 0, which lets a
     * test tell the success path from the error path.
     */
    private static class StreamResult implements StreamInfoTask.DialogCallback {
        ShoutcastInfo info;
        String html;
        int code;

        @Override
        public void onInfoLoaded(ShoutcastInfo info) {
            this.info = info;
        }

        @Override
        public void onError(String html, int code) {
            this.html = html;
            this.code = code;
        }
    }

    private String[] tags;
    /**
     * Keeps the values in the order title, album, artist, year, matching the asserted arrays. If
     * the listener is never called, tags stays null.
     */
    private final TrackInfoTask.Listener listener = (title, album, artist, year) -> tags = new String[] {title, album, artist, year};

    // Waits for the background work, then lets the task report on the UI thread.
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() must come before idling so the result has been posted by then. A failure in the
        // background work is rethrown here and fails the test.
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    // A server without a status page: the given page for everything.
    private static HttpServer otherServer(String page) throws IOException {
        // Port 0 lets the system choose a free loopback port, which the test reads back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void streamTaskReadsTheStatusOfTheStreamsServer() throws Exception {
        ShoutcastServer server = new ShoutcastServer(new File("stubs/files"));
        server.start(0);
        try {
            server.setSongTitle("Tone, live");
            HttpURLConnection listener = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/stream").openConnection();
            listener.getInputStream().read();
            StreamResult result = new StreamResult();

            finish(new StreamInfoTask(result).execute("http://127.0.0.1:" + server.getPort() + "/stream"));

            assertEquals("Tone, live", result.info.getSongTitle());
            assertEquals(1, result.info.status);
            assertEquals(1, result.info.currentListeners);
            assertEquals(32, result.info.maxListeners);
            listener.disconnect();
        } finally {
            server.stop();
        }
    }

    @Test
    public void streamTaskReportsAPageThatIsNoStatusLine() throws Exception {
        String page = "<html><body>It works!</body></html>";
        HttpServer server = otherServer(page);
        StreamResult result = new StreamResult();

        finish(new StreamInfoTask(result).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        // The server is stopped only after finish, so the task has already received the page.
        server.stop(0);

        // A page that answers but holds no status line gives -3, and the raw page comes back
        // unchanged.
        assertEquals(-3, result.code);
        assertEquals(page, result.html);
    }

    @Test
    public void streamTaskReportsAServerItCannotReach() throws Exception {
        int port;
        // The socket binds a free loopback port and closes it again, so nothing listens there. The
        // task's connection fails, giving -2 and no info.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        StreamResult result = new StreamResult();

        finish(new StreamInfoTask(result).execute("http://127.0.0.1:" + port + "/"));

        assertEquals(-2, result.code);
        assertNull(result.info);
    }

    @Test
    public void assetTaskReadsTheTagsOfTheAsset() throws Exception {
        File file = File.createTempFile("track", ".ogg");
        AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow looks up metadata by data source, so the key is built from this asset's
        // descriptor, offset and length. An empty temp file is enough because the shadow supplies
        // the tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "sox");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");

        finish(new AssetInfoTask(listener).execute(asset));

        assertArrayEquals(new String[] {"Tone", "Tones", "sox", "2024"}, tags);
    }

    @Test
    public void fileTaskReadsTheTagsOfTheFile() throws Exception {
        String url = "http://127.0.0.1:8765/files/remote.ogg";
        // The shadow answers by URL, so nothing needs to listen at this address.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2023");

        finish(new FileInfoTask(listener).execute(url));

        // Album and artist were not registered, so they come back null.
        assertArrayEquals(new String[] {"Remote", null, null, "2023"}, tags);
    }

    @Test
    public void fileTaskReportsNullsForAFileItCannotRead() throws Exception {
        String url = "http://127.0.0.1:8765/files/missing.ogg";
        // Reading from this source throws. The listener is still called, with four nulls, which is
        // what new String[4] holds.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

        finish(new FileInfoTask(listener).execute(url));

        assertArrayEquals(new String[4], tags);
    }
}
