/*
 * Runs as an AsyncTask: doInBackground derives the status page address from the stream URL,
 * fetches the page and parses it, leaving the outcome in info, html and errorCode. onPostExecute
 * then hands that outcome to the callback on the UI thread. Exactly one callback method runs for
 * each completed task: onInfoLoaded when parsing succeeded, otherwise onError with the code that
 * records where the work stopped.
 */
package com.mivorio.prayer.of.the.muslims;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the Shoutcast v1 server that a live stream comes from. The
 * page's body is one line: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE (the title may hold commas).
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /** Gets the server's answer on the UI thread. */
    interface DialogCallback {
        void onInfoLoaded(ShoutcastInfo info);

        /**
         * -1: the server answered with an error status, html is its page; -2: it could not be
         * reached or read, html is null; -3: its page is not a status line, html is that page.
         * Screens without an error branch end the wait with the empty info.
         */
        default void onError(String html, int code) {
            onInfoLoaded(ShoutcastInfo.empty());
        }
    }

    private final DialogCallback callback;
    private ShoutcastInfo info;
    private String html;
    private int errorCode;

    StreamInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Keeps the stream's protocol, host and port and replaces the path with /7.html; a URL
            // without a port gives -1, which URL takes as the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A v1 server answers a browser in HTTP, other clients in its own ICY protocol.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request; any answer other than 200 is an error, and a
                // missing error body leaves html null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    html = read(connection.getErrorStream());
                    errorCode = -1;
                    return null;
                }
                html = read(connection.getInputStream());
            } finally {
                // disconnect runs on every path, including the early return and a failed read.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed stream URL, since MalformedURLException is an IOException.
            errorCode = -2;
            return null;
        }
        // Reached only after a 200 answer, so html here is the body of the input stream.
        info = parse(html);
        if (info == null) {
            errorCode = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (info != null) {
            callback.onInfoLoaded(info);
        } else {
            callback.onError(html, errorCode);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when a read fails partway.
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    /** The status line of the page, or null when the page has none. */
    private static ShoutcastInfo parse(String page) {
        int start = page.indexOf("<body>");
        // Searching for the end tag from the start tag skips any earlier </body>; a missing tag
        // gives -1, which the check below rejects.
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas in the title: 12,1,40,500,30,128,Song, Part 2 gives current
        // 12, status 1, peak 40, max 500, unique 30, bitrate 128 and the title Song, Part 2.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo(values[6]);
            info.currentListeners = Integer.parseInt(values[0]);
            info.status = Integer.parseInt(values[1]);
            info.peakListeners = Integer.parseInt(values[2]);
            info.maxListeners = Integer.parseInt(values[3]);
            info.uniqueListeners = Integer.parseInt(values[4]);
            info.bitrate = Integer.parseInt(values[5]);
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
