/*
 * Stand-in for the stations' servers: a small HTTP server (JDK only) that serves, for each station
 * id N, a track list /N/playlist.m3u, the tracks it lists (/N/track<k>.wav, generated tones), a live
 * stream /N/stream (generated samples, sent until the listener hangs up), and /7.html, the status
 * line that servers of this kind publish, computed from this server's own state.
 *
 * Run: java stubs/StationServer.java [port]   (default 8000). Tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StationServer {

    /** Tracks listed per station. */
    public static final int TRACKS = 3;
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 100;
    private static final Pattern PATH = Pattern.compile("/(\\d+)/(playlist\\.m3u|track(\\d+)\\.wav|stream)");

    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private String songTitle = "";

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StationServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Station server on http://localhost:" + station.getPort());
    }

    /** Title of track k of station id. */
    public static String trackTitle(String id, int k) {
        return "Station " + id + " track " + k;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m = PATH.matcher(path);
            if (path.equals("/7.html")) {
                send(exchange, 200, "text/html; charset=UTF-8", ("<html><body>" + status()
                    + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (!m.matches()) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (m.group(2).equals("playlist.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", playlist(exchange, m.group(1)));
            } else if (m.group(3) != null) {
                int k = Integer.parseInt(m.group(3));
                if (k < 1 || k > TRACKS) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "audio/wav", wav(tone(220 * k, SAMPLE_RATE)));
                }
            } else {
                stream(exchange, m.group(1));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The status line: current, status (1: the source is on air, always here), peak, max, unique
     * listeners, bitrate in kbit/s, song title.
     */
    synchronized String status() {
        // The status field is fixed at 1 here, whereas a server of this kind reports 0 while no
        // source feeds it. The bitrate, 8000 * 16 / 1000 = 128, comes from the sample rate rather
        // than from a source's encoder setting.
        return currentListeners + "," + 1 + "," + peakListeners + ","
            + MAX_LISTENERS + "," + uniqueListeners.size() + "," + (SAMPLE_RATE * 16 / 1000) + ","
            + songTitle;
    }

    private byte[] playlist(HttpExchange exchange, String id) {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + id + "/";
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int k = 1; k <= TRACKS; k++) {
            m3u.append("#EXTINF:-1,").append(trackTitle(id, k)).append('\n')
                .append(base).append("track").append(k).append(".wav\n");
        }
        return m3u.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the live stream: a WAV header, then one second of samples after another. */
    private void stream(HttpExchange exchange, String id) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header(Integer.MAX_VALUE - 36));
            for (int second = 0; ; second++) {
                int frequency = 220 + 110 * (second / 10 % 4);
                synchronized (this) {
                    songTitle = "Station " + id + " live: " + frequency + " Hz";
                }
                out.write(tone(frequency, SAMPLE_RATE));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** count samples of a sine at frequency Hz, 16-bit little-endian mono. */
    static byte[] tone(int frequency, int count) {
        ByteBuffer samples = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
        }
        return samples.array();
    }

    static byte[] wav(byte[] samples) {
        return ByteBuffer.allocate(44 + samples.length).put(header(samples.length)).put(samples).array();
    }

    private static byte[] header(int dataLength) {
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2)
            .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength)
            .array();
    }
}
