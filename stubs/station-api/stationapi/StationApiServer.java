/*
 * Stand-in for the radio station's HTTP API, which can't be had here. A small in-process server
 * on a free loopback port, reached by pointing the JVM's http.proxyHost/http.proxyPort at it, so
 * the app's links stay as they are. Every answer is computed from catalogue.json beside this file:
 * now playing (by the clock, cycling through the tracks), album and circle lists and details,
 * rating, sign-in, and solid-colour PNG art.
 */
package stationapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StationApiServer {

    private static final String SIGNED_OUT_KEY = "0";

    private final Clock clock;
    private final HttpServer server;
    private final JSONObject catalogue;
    private final Random random = new Random();
    /** Session id to user id, and API key to user id, as sign-in handed them out. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> apiKeys = new HashMap<>();
    /** Song id to (user id to rating). */
    private final Map<String, Map<String, Integer>> ratings = new HashMap<>();

    public StationApiServer(Clock clock) throws IOException {
        this.clock = clock;
        try (InputStream in = StationApiServer.class.getResourceAsStream("catalogue.json")) {
            catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts serving and points the JVM's HTTP proxy at this server. */
    public StationApiServer start() {
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        try {
            if (path.length >= 3 && path[0].equals("images") && path[1].equals("albums")) {
                sendPng(exchange, Integer.parseInt(path[2]), exchange.getRequestURI().getPath());
            } else if (path.length == 2 && path[0].equals("images") && path[1].equals("noalbumart.png")) {
                sendPng(exchange, 500, exchange.getRequestURI().getPath());
            } else if (path.length == 2 && path[0].equals("api") && path[1].equals("playing")) {
                sendJson(exchange, 200, nowPlaying());
            } else if (path.length == 2 && path[0].equals("api") && path[1].equals("rating")) {
                sendJson(exchange, 200, rate(readForm(exchange)));
            } else if (path.length == 2 && path[0].equals("api") && path[1].equals("login")) {
                sendJson(exchange, 200, signIn(readForm(exchange)));
            } else if (path.length >= 3 && path[0].equals("api")
                    && (path[1].equals("album") || path[1].equals("circle"))) {
                if (!path[2].equals(SIGNED_OUT_KEY) && !apiKeys.containsKey(path[2])) {
                    sendJson(exchange, 403, new JSONArray());
                    return;
                }
                boolean albums = path[1].equals("album");
                if (path.length == 3) {
                    sendJson(exchange, 200, albums ? albumList() : circleList());
                    return;
                }
                JSONArray detail = albums ? albumDetail(path[3]) : circleDetail(path[3]);
                sendJson(exchange, detail == null ? 404 : 200, detail == null ? new JSONArray() : detail);
            } else {
                sendJson(exchange, 404, new JSONArray());
            }
        } catch (JSONException | RuntimeException e) {
            sendJson(exchange, 500, new JSONArray());
        }
    }

    private JSONObject nowPlaying() throws JSONException {
        List<JSONObject[]> playlist = new ArrayList<>();
        long cycle = 0;
        JSONArray albums = catalogue.getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            JSONArray tracks = albums.getJSONObject(i).getJSONArray("tracks");
            for (int t = 0; t < tracks.length(); t++) {
                playlist.add(new JSONObject[]{albums.getJSONObject(i), tracks.getJSONObject(t)});
                cycle += tracks.getJSONObject(t).getInt("duration");
            }
        }
        long played = clock.instant().getEpochSecond() % cycle;
        for (JSONObject[] entry : playlist) {
            JSONObject album = entry[0];
            JSONObject track = entry[1];
            int duration = track.getInt("duration");
            if (played < duration) {
                return new JSONObject()
                        .put("SONGINFO", new JSONObject()
                                .put("TITLE", track.getString("title"))
                                .put("ARTIST", track.getString("artist"))
                                .put("ALBUM", album.getString("name"))
                                .put("CIRCLE", circleShownName(circle(album.getString("circle")))))
                        .put("SONGDATA", new JSONObject()
                                .put("SONGID", track.getString("id"))
                                .put("ALBUMID", album.getString("id")))
                        .put("SONGTIMES", new JSONObject()
                                .put("PLAYED", Long.toString(played))
                                .put("DURATION", Integer.toString(duration)))
                        .put("MISC", new JSONObject().put("ALBUMART", album.getString("art")));
            }
            played -= duration;
        }
        throw new IllegalStateException("the catalogue has no tracks");
    }

    private JSONArray rate(Map<String, String> form) throws JSONException {
        String userId = sessions.get(form.get("asi"));
        String songId = form.get("song_id");
        int rating;
        try {
            rating = Integer.parseInt(form.getOrDefault("rating", ""));
        } catch (NumberFormatException e) {
            rating = 0;
        }
        String result;
        if (userId == null) {
            result = "Session Error";
        } else if (rating < 1 || rating > 5) {
            result = "Rating Error";
        } else if (songId == null || !songId.equals(nowPlaying().getJSONObject("SONGDATA").getString("SONGID"))) {
            result = "Song Error";
        } else {
            ratings.computeIfAbsent(songId, k -> new HashMap<>()).put(userId, rating);
            result = "Success";
        }
        return new JSONArray().put(new JSONObject().put("RESULT", result));
    }

    private JSONArray signIn(Map<String, String> form) throws JSONException {
        JSONArray users = catalogue.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(form.get("username"))
                    && user.getString("password").equals(form.get("password"))) {
                String session = UUID.randomUUID().toString();
                String apiKey = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, user.getString("id"));
                apiKeys.put(apiKey, user.getString("id"));
                return new JSONArray().put(new JSONObject()
                        .put("RESULT", "Success")
                        .put("USERID", user.getString("id"))
                        .put("USERNAME", user.getString("username"))
                        .put("APPSESSIONID", session)
                        .put("APIKEY", apiKey));
            }
        }
        return new JSONArray().put(new JSONObject()
                .put("RESULT", "Login Error")
                .put("ERROR", "Wrong user name or password"));
    }

    private JSONArray albumList() throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray albums = catalogue.getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.getJSONObject(i);
            JSONObject circle = circle(album.getString("circle"));
            list.put(new JSONObject()
                    .put("ID", album.getString("id"))
                    .put("NAME", album.getString("name"))
                    .put("CIRCLENAME", circle.getString("name"))
                    .put("CIRCLEPRINT", circle.getString("print"))
                    .put("ALBUMART", album.getString("art")));
        }
        return list;
    }

    private JSONArray albumDetail(String albumId) throws JSONException {
        JSONObject album = find(catalogue.getJSONArray("albums"), albumId);
        if (album == null) {
            return null;
        }
        JSONArray tracks = album.getJSONArray("tracks");
        JSONArray trackList = new JSONArray();
        for (int t = 0; t < tracks.length(); t++) {
            JSONObject track = tracks.getJSONObject(t);
            trackList.put(new JSONObject()
                    .put("TRACK", Integer.toString(t + 1))
                    .put("TITLE", track.getString("title"))
                    .put("ARTIST", track.getString("artist"))
                    .put("DURATION", Integer.toString(track.getInt("duration")))
                    .put("TRANSLATION", track.getString("translation"))
                    .put("ARRANGEMENT", track.getString("arrangement"))
                    .put("LYRICS", track.getString("lyrics"))
                    .put("VOCALS", track.getString("vocals"))
                    .put("STATION", track.getString("station")));
        }
        return new JSONArray().put(new JSONObject()
                .put("ID", album.getString("id"))
                .put("NAME", album.getString("name"))
                .put("YEAR", album.getString("year"))
                .put("NUMTRACKS", Integer.toString(tracks.length()))
                .put("ALBUMART", album.getString("art"))
                .put("TRACKS", trackList));
    }

    private JSONArray circleList() throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray circles = catalogue.getJSONArray("circles");
        for (int i = 0; i < circles.length(); i++) {
            JSONObject circle = circles.getJSONObject(i);
            List<String> arts = new ArrayList<>();
            List<JSONObject> circleAlbums = albumsOf(circle.getString("id"));
            for (JSONObject album : circleAlbums) {
                if (!album.getString("art").isEmpty()) {
                    arts.add(album.getString("art"));
                }
            }
            list.put(new JSONObject()
                    .put("ID", circle.getString("id"))
                    .put("CIRCLENAME", circle.getString("name"))
                    .put("CIRCLEPRINT", circle.getString("print"))
                    .put("CIRCLEART", circle.getString("art"))
                    .put("RANDALBUMART", arts.isEmpty() ? "" : arts.get(random.nextInt(arts.size())))
                    .put("NUMALBUMS", Integer.toString(circleAlbums.size())));
        }
        return list;
    }

    private JSONArray circleDetail(String circleId) throws JSONException {
        if (find(catalogue.getJSONArray("circles"), circleId) == null) {
            return null;
        }
        JSONArray list = new JSONArray();
        for (JSONObject album : albumsOf(circleId)) {
            JSONArray tracks = album.getJSONArray("tracks");
            int count = 0;
            int sum = 0;
            for (int t = 0; t < tracks.length(); t++) {
                Map<String, Integer> songRatings = ratings.get(tracks.getJSONObject(t).getString("id"));
                if (songRatings != null) {
                    for (int rating : songRatings.values()) {
                        count++;
                        sum += rating;
                    }
                }
            }
            list.put(new JSONObject()
                    .put("ID", album.getString("id"))
                    .put("ALBUMNAME", album.getString("name"))
                    .put("YEAR", album.getString("year"))
                    .put("ALBUMART", album.getString("art"))
                    .put("NUMTRACKS", Integer.toString(tracks.length()))
                    .put("RATING", count == 0 ? "N/A" : String.format(java.util.Locale.ROOT, "%.1f", (double) sum / count))
                    .put("NUMRATINGS", Integer.toString(count)));
        }
        return list;
    }

    private List<JSONObject> albumsOf(String circleId) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray albums = catalogue.getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            if (albums.getJSONObject(i).getString("circle").equals(circleId)) {
                result.add(albums.getJSONObject(i));
            }
        }
        return result;
    }

    private JSONObject circle(String circleId) throws JSONException {
        return find(catalogue.getJSONArray("circles"), circleId);
    }

    private static String circleShownName(JSONObject circle) throws JSONException {
        return circle.getString("print").isEmpty() ? circle.getString("name") : circle.getString("print");
    }

    private static JSONObject find(JSONArray items, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A square PNG of the asked size in one colour taken from the path. */
    private static void sendPng(HttpExchange exchange, int size, String path) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.7f);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
