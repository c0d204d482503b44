/*
 * A stand-in for the Shoutcast stream server and for the web server of the remote tracks,
 * written for this project. On a loopback port it serves the Shoutcast v1 status page
 * (/7.html), a live stream (/stream: stream.ogg of its folder, over and over) and the
 * files of its folder (/files/<name>).
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShoutcastServer {
    static final int MAX_LISTENERS = 32;

    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile String songTitle;
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService executor;

    public ShoutcastServer(File folder) {
        this.folder = folder;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/7.html", this::status);
        server.createContext("/stream", this::stream);
        server.createContext("/files/", this::file);
        running = true;
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        executor.shutdownNow(); // wakes the streams that are waiting
        server.stop(0);
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    // The file the stream plays.
    private File streamFile() {
        File file = new File(folder, "stream.ogg");
        return file.isFile() ? file : null;
    }

    // kbit/s: the nominal bitrate of the Vorbis identification header.
    private static int bitrate(byte[] ogg) {
        byte[] magic = "\u0001vorbis".getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i + 27 <= ogg.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(ogg, i, i + 7), magic)) {
                int at = i + 20; // after magic, version, channels, rate and maximum
                return ((ogg[at] & 0xff) | (ogg[at + 1] & 0xff) << 8
                        | (ogg[at + 2] & 0xff) << 16 | (ogg[at + 3] & 0xff) << 24) / 1000;
            }
        }
        return 0;
    }

    private void status(HttpExchange exchange) throws IOException {
        File file = streamFile();
        int bitrate = file == null ? 0 : bitrate(Files.readAllBytes(file.toPath()));
        String title = songTitle != null ? songTitle : file == null ? "" : file.getName();
        String line;
        synchronized (this) {
            line = currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + uniqueListeners.size() + "," + bitrate + "," + title;
        }
        send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException {
        File file = streamFile();
        if (file == null) {
            send(exchange, null, null);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        int bitrate = bitrate(bytes);
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            while (running) {
                out.write(bytes);
                out.flush();
                // about as fast as it plays
                if (bitrate > 0) Thread.sleep(bytes.length * 8L / bitrate);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away, or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        boolean inFolder = file.isFile()
                && file.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile());
        if (!inFolder) {
            send(exchange, null, null);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    // body null: 404.
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/files");
        ShoutcastServer server = new ShoutcastServer(folder);
        server.start(port);
        System.out.println("Shoutcast stand-in listening on http://127.0.0.1:" + server.getPort()
                + "/ (7.html, stream, files/) serving " + folder.getAbsolutePath());
    }
}
