/*
 * STAND-IN, not part of the app: a small media server on this machine for what the app's remote
 * tracks, podcast feeds and Shoutcast-style live stream would get from servers that cannot be had
 * here. The start and the tests run it on http://localhost:8765 (the track arrays name that address).
 *
 *   /media/<name>  the files of a folder (audio, RSS feeds, an HTML page) with their Content-Type,
 *                  404 for a missing file; can be slowed down so that a cancelled download can be seen
 *   /stream        a live stream: keeps sending the audio of the folder's stream*.wav files, one after
 *                  another as a station would, while the client stays connected
 *   /7.html        that stream's status, computed from its live state:
 *                  currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 *
 * Every request is counted per path, so a run can tell whether a feed was fetched.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediaServer
{
    public static final int DEFAULT_PORT = 8765;
    /** A stream connection ends by itself after this long, so that no run can hang on it. */
    private static final long STREAM_LIMIT_MILLIS = 10 * 60 * 1000L;

    private final HttpServer server;
    private final File folder;
    private final long onAirSince = System.currentTimeMillis();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final Set<String> uniqueClients = ConcurrentHashMap.newKeySet();
    private final AtomicInteger listeners = new AtomicInteger();
    private volatile int peakListeners;
    private volatile int maxListeners = 32;
    private volatile long slowMillis;

    private MediaServer(int port, File folder) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r ->
        {
            Thread t = new Thread(r, "media-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/media/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    /** Starts a server on localhost:port that serves the files of folder. */
    public static MediaServer start(int port, File folder) throws IOException
    {
        MediaServer mediaServer = new MediaServer(port, folder);
        mediaServer.server.start();
        return mediaServer;
    }

    public void stop()
    {
        server.stop(0);
    }

    /** How many requests asked for this path (for example "/media/podcast579705.xml"). */
    public int requestCount(String path)
    {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    /** Makes each 4 KiB of a file download wait this long (0 = full speed). */
    public void setSlow(long millisPerChunk)
    {
        slowMillis = millisPerChunk;
    }

    /** The most listeners the stream takes; more are refused with 503. */
    public void setMaxListeners(int max)
    {
        maxListeners = max;
    }

    private void count(HttpExchange exchange)
    {
        requests.computeIfAbsent(exchange.getRequestURI().getPath(), p -> new AtomicInteger()).incrementAndGet();
    }

    private void serveFile(HttpExchange exchange) throws IOException
    {
        count(exchange);
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(folder, name);
        if (name.contains("..") || !file.isFile())
        {
            send(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            for (int offset = 0; offset < data.length; offset += 4096)
            {
                out.write(data, offset, Math.min(4096, data.length - offset));
                out.flush();
                pause(slowMillis);
            }
        }
        catch (IOException e)
        {
            // the client went away (a cancelled download)
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException
    {
        count(exchange);
        if (listeners.get() >= maxListeners)
        {
            send(exchange, 503, "text/plain", "Server full");
            return;
        }
        int now = listeners.incrementAndGet();
        peakListeners = Math.max(peakListeners, now);
        uniqueClients.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        long started = System.currentTimeMillis();
        try (OutputStream out = exchange.getResponseBody())
        {
            Track track = onAir();
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The Icy-MetaData request header is ignored, so no icy-metaint header and no
            // in-stream title blocks are ever sent. A Shoutcast server sends both when the client
            // asks for them. Here the current title can only be read from /7.html.
            exchange.getResponseHeaders().set("icy-name", "Tone radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(track == null ? 0 : track.kbps()));
            exchange.sendResponseHeaders(200, 0);
            while (track != null && System.currentTimeMillis() - started < STREAM_LIMIT_MILLIS)
            {
                // a quarter of a second of what is on air now
                int chunk = Math.max(1, track.byteRate / 4);
                int from = Math.min(track.data.length - 1, 44 + track.offsetNow());
                out.write(track.data, from, Math.min(chunk, track.data.length - from));
                out.flush();
                pause(250);
                track = onAir();
            }
        }
        catch (IOException e)
        {
            // the listener disconnected
        }
        finally
        {
            listeners.decrementAndGet();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException
    {
        count(exchange);
        Track track = onAir();
        String body = listeners.get() + "," + (track == null ? 0 : 1) + "," + peakListeners + "," + maxListeners
                + "," + uniqueClients.size() + "," + (track == null ? 0 : track.kbps()) + "," + (track == null ? "" : track.title);
        send(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
    }

    /** The stream file on air at this moment: the station plays stream*.wav in name order, round and round. */
    private Track onAir() throws IOException
    {
        File[] files = folder.listFiles((dir, name) -> name.startsWith("stream") && name.endsWith(".wav"));
        if (files == null || files.length == 0)
            return null;
        Arrays.sort(files);
        Track[] tracks = new Track[files.length];
        long cycle = 0;
        for (int i = 0; i < files.length; i++)
        {
            tracks[i] = new Track(files[i]);
            cycle += tracks[i].millis();
        }
        long position = (System.currentTimeMillis() - onAirSince) % Math.max(1, cycle);
        for (Track track : tracks)
        {
            if (position < track.millis())
            {
                track.positionMillis = position;
                return track;
            }
            position -= track.millis();
        }
        return tracks[0];
    }

    /** A WAV file of the station: its title is the file name, its rate comes from its header. */
    private static final class Track
    {
        final String title;
        final byte[] data;
        final int byteRate;
        long positionMillis;

        Track(File file) throws IOException
        {
            data = Files.readAllBytes(file.toPath());
            title = file.getName().substring(0, file.getName().length() - 4).replace('_', ' ');
            byteRate = data.length >= 44 ? Math.max(1, ByteBuffer.wrap(data, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()) : 1;
        }

        long millis()
        {
            return Math.max(1, (data.length - 44) * 1000L / byteRate);
        }

        int kbps()
        {
            return byteRate * 8 / 1000;
        }

        int offsetNow()
        {
            return (int) (positionMillis * byteRate / 1000) & ~1;
        }
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException
    {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static void pause(long millis)
    {
        if (millis <= 0)
            return;
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the server by itself: java mediaserver.MediaServer [port] [folder] */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, folder);
        System.out.println("Media server on http://localhost:" + port + "/ serving " + folder);
        Thread.currentThread().join();
    }
}
