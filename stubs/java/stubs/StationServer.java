/*
 * Stand-in for the station's server (api.radioservice.example:3001 and
 * app.media-server.example:3001, both pointed at this machine by stubs/hosts): the station's
 * config from stubs/data/config/<radio_id>.json, images from stubs/data/images, a live MP3 stream
 * with ICY metadata whose title walks through stubs/data/playlist.txt, and the message endpoint.
 * Run by itself: java stubs/java/stubs/StationServer.java (from the project folder).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StationServer {
    public static final int PORT = 3001;
    /** Audio bytes between two metadata blocks, as sent in icy-metaint. */
    public static final int META_INT = 8192;
    /** One MPEG-1 Layer III frame, 128 kbit/s at 44.1 kHz: a header, then silence. */
    private static final int FRAME_BYTES = 417;
    private static final double FRAMES_PER_SECOND = 44100 / 1152.0;

    public File configDir = new File("stubs/data/config");
    public File imageDir = new File("stubs/data/images");
    public File playlist = new File("stubs/data/playlist.txt");
    /** How long each playlist title stays on air. */
    public long secondsPerSong = 20;
    /** Each message posted to /api/message/, as its form body, decoded. */
    public final List<String> messages = new CopyOnWriteArrayList<>();

    private HttpServer server;
    /**
     * When the playlist's first title went on air. The JDK clock: under Robolectric,
     * System.currentTimeMillis() in app code is its own clock.
     */
    public long startedAt = Instant.now().toEpochMilli();

    public static void main(String[] args) throws IOException {
        new StationServer().start();
        System.out.println("Station server on port " + PORT);
    }

    public StationServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/config/", this::config);
        server.createContext("/api/message/", this::message);
        server.createContext("/live", this::stream);
        server.createContext("/", this::image);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The title on air now: "Artist - Title". */
    public String currentTitle() throws IOException {
        List<String> songs = Files.readAllLines(playlist.toPath(), StandardCharsets.UTF_8);
        long elapsed = (Instant.now().toEpochMilli() - startedAt) / 1000;
        return songs.get((int) (elapsed / secondsPerSong % songs.size())).trim();
    }

    private void config(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/api/config/".length());
        File file = new File(configDir, id + ".json");
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "[]".getBytes();
        send(exchange, 200, "application/json", body);
    }

    private void message(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        messages.add(URLDecoder.decode(form, "UTF-8"));
        send(exchange, 200, "application/json", "{\"success\":true}".getBytes());
    }

    /** /image/<name> and /<name>; a size such as -100x100 in the name is the same picture. */
    private void image(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(imageDir, name);
        if (!file.isFile())
            file = new File(imageDir, name.replaceAll("-\\d+x\\d+", ""));
        if (file.isFile())
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        else
            send(exchange, 404, "text/plain", new byte[0]);
    }

    /**
     * Endless silent MP3 at its real pace, after a few seconds' burst so a player starts at once;
     * with "Icy-MetaData: 1" a metadata block follows every META_INT audio bytes.
     */
    private void stream(HttpExchange exchange) throws IOException {
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy)
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        exchange.sendResponseHeaders(200, 0);
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        long start = Instant.now().toEpochMilli();
        int sinceMeta = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            for (long frames = 0; ; frames++) {
                for (int i = 0; i < FRAME_BYTES; i++) {
                    out.write(frame[i]);
                    if (icy && ++sinceMeta == META_INT) {
                        out.write(metadataBlock());
                        sinceMeta = 0;
                    }
                }
                long due = start + (long) ((frames - 5 * FRAMES_PER_SECOND) * 1000 / FRAMES_PER_SECOND);
                long wait = due - Instant.now().toEpochMilli();
                if (wait > 0) {
                    out.flush();
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    private byte[] metadataBlock() throws IOException {
        byte[] text = ("StreamTitle='" + currentTitle() + "';").getBytes(StandardCharsets.ISO_8859_1);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
