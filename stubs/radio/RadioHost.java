// A stand-in internet-radio host of the Shoutcast kind used by the app's track data, for tests and local runs.
//
// Run: java stubs/radio/RadioHost.java [port]   (default 8531, loopback only)
// In tests: RadioHost host = RadioHost.start(0); ... host.port() ... host.stop();
//
//   GET /stream        endless quiet WAV tone; each open connection is a listener
//   GET /7.html        status page: <html><body>current,status,peak,max,unique,bitrate,title</body></html>
//                      (after setStatusPage(false) it answers with /page.html instead)
//   GET /playlist.pls  PLS playlist naming /stream and /remote.wav on this host
//   GET /remote.wav    a short WAV file with Content-Length
//   GET /page.html     an ordinary HTML page that is not a status page
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioHost {
    public static final int DEFAULT_PORT = 8531;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE_KBPS = 64; // 8000 Hz, 8-bit, mono
    private static final int SAMPLE_RATE = 8000;
    private static final int CHUNK = 800; // 0.1 s of audio

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile boolean running = true;
    private volatile String title = "Live radio";
    private volatile boolean statusPage = true;

    // Listener counts, guarded by "this".
    private int current;
    private int peak;
    private final Map<InetAddress, Integer> connectedByAddress = new HashMap<>();

    private RadioHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static RadioHost start(int port) throws IOException {
        return new RadioHost(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** false: /7.html answers with the plain page, as a host that is no Shoutcast host would. */
    public void setStatusPage(boolean statusPage) {
        this.statusPage = statusPage;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", "not found\n");
            } else if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html") && statusPage) {
                send(ex, 200, "text/html", "<html><body>" + status() + "</body></html>");
            } else if (path.equals("/playlist.pls")) {
                String base = "http://localhost:" + port();
                send(ex, 200, "audio/x-scpls", "[playlist]\n"
                        + "File1=" + base + "/stream\nTitle1=Live radio\nLength1=-1\n"
                        + "File2=" + base + "/remote.wav\nTitle2=Remote song\nLength2=1\n"
                        + "NumberOfEntries=2\nVersion=2\n");
            } else if (path.equals("/remote.wav")) {
                byte[] audio = tone(SAMPLE_RATE, 0);
                byte[] wav = ByteBuffer.allocate(44 + audio.length)
                        .put(wavHeader(audio.length)).put(audio).array();
                send(ex, 200, "audio/x-wav", wav);
            } else if (path.equals("/page.html") || path.equals("/7.html")) {
                send(ex, 200, "text/html", "<!DOCTYPE html>\n<html><head><title>Radio host</title></head>\n"
                        + "<body><h1>Radio host</h1><p>Tune in at <a href=\"/stream\">/stream</a>.</p></body></html>\n");
            } else {
                send(ex, 404, "text/plain", "not found\n");
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String status() {
        // Always 1 here, since status() answers only while the server runs; a real Shoutcast host
        // reports 0 when no source is connected.
        int streamUp = running ? 1 : 0;
        return current + "," + streamUp + "," + peak + "," + MAX_LISTENERS + ","
                + connectedByAddress.size() + "," + BITRATE_KBPS + "," + title;
    }

    private void stream(HttpExchange ex) throws IOException {
        InetAddress address = ex.getRemoteAddress().getAddress();
        ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
        // An Icy-MetaData request header is ignored: no icy-metaint and no in-stream titles,
        // unlike a Shoutcast host, which interleaves StreamTitle metadata when asked.
        ex.getResponseHeaders().set("icy-name", "Live radio");
        ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        // Answers with an ordinary HTTP status line and endless WAV, whereas a Shoutcast v1 server
        // replies "ICY 200 OK" and streams MP3 or AAC.
        ex.sendResponseHeaders(200, 0); // chunked: no end
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            connectedByAddress.merge(address, 1, Integer::sum);
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(wavHeader(-1)); // unknown length: 0xFFFFFFFF
            for (long frame = 0; running; frame += CHUNK) {
                out.write(tone(CHUNK, frame));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException disconnected) {
            // the listener went away, or the host is stopping
        } finally {
            synchronized (this) {
                current--;
                connectedByAddress.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A quiet 440 Hz tone, 8-bit unsigned samples, starting at the given frame. */
    private static byte[] tone(int frames, long startFrame) {
        byte[] b = new byte[frames];
        for (int i = 0; i < frames; i++) {
            b[i] = (byte) (128 + (int) (16 * Math.sin(2 * Math.PI * 440 * (startFrame + i) / SAMPLE_RATE)));
        }
        return b;
    }

    /** A 44-byte PCM WAV header, 8000 Hz mono 8-bit; dataLength -1 means unknown. */
    private static byte[] wavHeader(int dataLength) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength == -1 ? -1 : 36 + dataLength);
        h.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        h.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
        h.putShort((short) 1).putShort((short) 8);
        h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return h.array();
    }

    public static void main(String[] args) throws IOException {
        RadioHost host = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("listening on " + host.port());
    }
}
