package com.mivorio.prayer.of.the.muslims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import shoutcast.ShoutcastServer;

public class ShoutcastServerTest {

    private final File folder = new File("stubs/files");
    private ShoutcastServer server;

    @Before
    public void startServer() throws IOException {
        server = new ShoutcastServer(folder);
        server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
    }

    private byte[] get(String path) throws IOException {
        HttpURLConnection connection = open(path);
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void statusPageCountsTheOpenStream() throws IOException {
        server.setSongTitle("Live Tone");
        HttpURLConnection stream = open("/stream");
        assertTrue(stream.getInputStream().read() != -1);

        String status = new String(get("/7.html"), StandardCharsets.UTF_8);
        assertEquals("<html><body>1,1,1,32,1,24,Live Tone</body></html>", status);
        stream.disconnect();
    }

    @Test
    public void servesARemoteTrack() throws IOException {
        assertArrayEquals(Files.readAllBytes(new File(folder, "remote.ogg").toPath()), get("/files/remote.ogg"));
    }
}
