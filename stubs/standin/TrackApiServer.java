// Stands in for the track API (https://api.soundcloud.com), which no machine here reaches: a local
// HTTP server over a folder of audio files, and a setting that points that host at it for a run.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET /tracks/?client_id=..&q=..&limit=N: a JSON array of at most N tracks whose title holds q
 * (any case); /tracks/n/stream: the file's bytes; /tracks/n/artwork-(any size).jpg: its cover.
 * Tracks are the folder's files by name, n their index. A client id not accepted gets 401 (the
 * artwork URLs, which the app fetches without an id, are open).
 */
public class TrackApiServer implements HttpHandler {
    public static final String HOST = "api.soundcloud.com";
    /** The port the mapped host goes to; start() sets it. */
    public static final String PORT_PROPERTY = "standin.trackapi.port";

    private final File folder;
    private final List<String> acceptedIds;
    private final HttpServer server;
    // Threads of their own: the app reads a stream while it asks for the same URL's length.
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** acceptedIds is read on every request: the caller may change it (an id revoked). */
    public TrackApiServer(File folder, List<String> acceptedIds) throws IOException {
        this.folder = folder;
        this.acceptedIds = acceptedIds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tracks/", this);
        server.setExecutor(executor);
    }

    /** Serves, and points https://api.soundcloud.com at this server. */
    public void start() {
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        mapHost();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            // "/tracks/" -> ["", "tracks"]; "/tracks/3/stream" -> ["", "tracks", "3", "stream"]
            String[] path = exchange.getRequestURI().getPath().split("/");
            File[] files = files();
            if (path.length == 4 && path[3].startsWith("artwork-")) {
                Artwork cover = tag(files[Integer.parseInt(path[2])]).getFirstArtwork();
                send(exchange, 200, cover.getMimeType(), cover.getBinaryData());
            } else if (!acceptedIds.contains(query.get("client_id"))) {
                send(exchange, 401, "text/plain", "401 - Unauthorized".getBytes("UTF-8"));
            } else if (path.length == 2) {
                String q = query.get("q").toLowerCase();
                int limit = Integer.parseInt(query.get("limit"));
                JSONArray tracks = new JSONArray();
                for (int n = 0; n < files.length && tracks.length() < limit; n++) {
                    JSONObject track = track(n, files[n]);
                    if (track.getString("title").toLowerCase().contains(q)) tracks.put(track);
                }
                send(exchange, 200, "application/json", tracks.toString().getBytes("UTF-8"));
            } else if (path.length == 4 && path[3].equals("stream")) {
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(files[Integer.parseInt(path[2])].toPath()));
            } else {
                send(exchange, 404, "text/plain", "404 - Not Found".getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private File[] files() {
        File[] files = folder.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The file's tag, or null when it has none or is no audio file jaudiotagger reads. */
    private static Tag tag(File file) {
        try {
            return AudioFileIO.read(file).getTag();
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject track(int n, File file) throws JSONException {
        String base = "https://" + HOST + "/tracks/" + n;
        String name = file.getName();
        // Only these few fields are ever filled; SoundCloud's track objects also carry others,
        // such as id and duration, which this server never sends.
        JSONObject track = new JSONObject();
        track.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        track.put("stream_url", base + "/stream");
        track.put("artwork_url", JSONObject.NULL);
        Tag tag = tag(file);
        if (tag != null) {
            if (!tag.getFirst(FieldKey.TITLE).isEmpty()) track.put("title", tag.getFirst(FieldKey.TITLE));
            if (!tag.getFirst(FieldKey.ARTIST).isEmpty()) {
                track.put("user", new JSONObject().put("username", tag.getFirst(FieldKey.ARTIST)));
            }
            if (!tag.getFirst(FieldKey.COMMENT).isEmpty()) track.put("description", tag.getFirst(FieldKey.COMMENT));
            if (tag.getFirst(FieldKey.YEAR).matches("\\d{4}.*")) {
                track.put("release_year", Integer.parseInt(tag.getFirst(FieldKey.YEAR).substring(0, 4)));
            }
            if (tag.getFirstArtwork() != null) track.put("artwork_url", base + "/artwork-large.jpg");
        }
        return track;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Streams go chunked, with no length, as a streaming host may send them.
        exchange.sendResponseHeaders(code, type.startsWith("audio/") ? 0 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Once per JVM (URL.setURLStreamHandlerFactory takes one factory): https URLs for HOST go to
     * http://127.0.0.1:<PORT_PROPERTY>, every other https URL opens with the JDK's own handler.
     */
    private static void mapHost() {
        final URL jdkHttps;
        try {
            // Made before the factory is set, so it keeps the JDK's handler; URLs built on it inherit it.
            jdkHttps = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!protocol.equals("https")) return null;
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            if (url.getHost().equals(HOST)) {
                                int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                            }
                            return new URL(jdkHttps, url.toExternalForm()).openConnection();
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // An earlier start in this JVM set it; it reads the port property on every request.
        }
    }
}
