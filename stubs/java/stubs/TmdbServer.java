/*
 * Serves canned TMDB answers from a JSON data file on a loopback port that the system picks;
 * handle routes each request by its path to a builder that reads the shared data object, and
 * anything unmatched gets a 404.
 */
package stubs;

/*
 * Stand-in for the TMDB API and its image host, which can't be reached here: an HTTP server on
 * loopback answering the requests TmdbService makes from the data file stubs/tmdb.json.
 *   /3/trending/movie/week?language=&page=      a page of the movies (page_size of them)
 *   /3/movie/{id}?language=&append_to_response=release_dates,credits,images&include_image_language=
 *   /3/movie/{id}/images?include_image_language=
 *   /t/p/{size}/{file}                          a small solid PNG, its colour taken from the file name
 * Texts are picked by the language's first part ("vi-VN" -> "vi"); a title falls back to English, an
 * overview to "". An unknown movie or path answers 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class TmdbServer {

    private final HttpServer server;
    private final JSONObject data;

    public TmdbServer(Path dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address that stands for https://api.themoviedb.org/3 and https://image.tmdb.org. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        try {
            if (path.equals("/3/trending/movie/week")) {
                send(exchange, 200, "application/json", trending(query).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (parts.length >= 4 && parts[1].equals("3") && parts[2].equals("movie")) {
                JSONObject movie = movie(Integer.parseInt(parts[3]));
                if (movie != null && parts.length == 4) {
                    send(exchange, 200, "application/json", details(movie, query).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (movie != null && parts.length == 5 && parts[4].equals("images")) {
                    send(exchange, 200, "application/json", images(movie, query).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (path.startsWith("/t/p/") && parts.length == 5) {
                send(exchange, 200, "image/png", image(parts[4]));
                return;
            }
        } catch (NumberFormatException ignored) {
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 404, "application/json", "{\"status_code\":34}".getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject trending(Map<String, String> query) throws JSONException {
        String lang = language(query);
        JSONArray movies = data.getJSONArray("movies");
        int pageSize = data.getInt("page_size");
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(movies.length(), page * pageSize); i++) {
            JSONObject movie = movies.getJSONObject(i);
            results.put(new JSONObject()
                    .put("id", movie.getInt("id"))
                    .put("title", title(movie, lang))
                    .put("overview", text(movie.getJSONObject("overview"), lang))
                    .put("release_date", movie.getString("release_date"))
                    .put("vote_average", movie.getDouble("vote_average"))
                    .put("genre_ids", movie.getJSONArray("genre_ids"))
                    .put("backdrop_path", movie.getString("backdrop_path")));
        }
        return new JSONObject().put("page", page).put("results", results)
                .put("total_pages", (movies.length() + pageSize - 1) / pageSize).put("total_results", movies.length());
    }

    private JSONObject details(JSONObject movie, Map<String, String> query) throws JSONException {
        String lang = language(query);
        JSONArray genres = new JSONArray();
        JSONArray ids = movie.getJSONArray("genre_ids");
        for (int i = 0; i < ids.length(); i++) {
            genres.put(new JSONObject().put("id", ids.getInt(i))
                    .put("name", text(data.getJSONObject("genres").getJSONObject(String.valueOf(ids.getInt(i))), lang)));
        }
        JSONObject out = new JSONObject()
                .put("id", movie.getInt("id"))
                .put("title", title(movie, lang))
                .put("overview", text(movie.getJSONObject("overview"), lang))
                .put("release_date", movie.getString("release_date"))
                .put("runtime", movie.getInt("runtime"))
                .put("genres", genres);
        List<String> appended = Arrays.asList(query.getOrDefault("append_to_response", "").split(","));
        if (appended.contains("release_dates")) {
            JSONArray regions = new JSONArray();
            JSONObject dates = movie.getJSONObject("release_dates");
            for (java.util.Iterator<String> it = dates.keys(); it.hasNext(); ) {
                String region = it.next();
                // Each region carries one entry holding only a certification, whereas the real
                // service lists every release in a region with its type and date.
                regions.put(new JSONObject().put("iso_3166_1", region).put("release_dates",
                        new JSONArray().put(new JSONObject().put("certification", dates.getString(region)))));
            }
            out.put("release_dates", new JSONObject().put("results", regions));
        }
        if (appended.contains("credits")) {
            JSONArray cast = new JSONArray();
            JSONArray names = movie.getJSONArray("cast");
            for (int i = 0; i < names.length(); i++) cast.put(new JSONObject().put("name", names.getString(i)));
            // The crew holds only one Director entry taken from the data file, while real credits
            // list the whole crew.
            JSONArray crew = new JSONArray().put(new JSONObject().put("job", "Director").put("name", movie.getString("director")));
            out.put("credits", new JSONObject().put("cast", cast).put("crew", crew));
        }
        if (appended.contains("images")) {
            out.put("images", images(movie, query));
        }
        return out;
    }

    /** The movie's logos in the languages of include_image_language ("null" stands for none). */
    private JSONObject images(JSONObject movie, Map<String, String> query) throws JSONException {
        List<String> wanted = Arrays.asList(query.getOrDefault("include_image_language", "").split(","));
        JSONArray logos = new JSONArray();
        JSONArray all = movie.getJSONArray("logos");
        for (int i = 0; i < all.length(); i++) {
            JSONObject logo = all.getJSONObject(i);
            if (wanted.contains(logo.optString("iso_639_1", "null"))) logos.put(logo);
        }
        // Backdrops always come back empty and no posters are sent, whereas the real images
        // endpoint also lists a movie's backdrops and posters.
        return new JSONObject().put("id", movie.getInt("id")).put("logos", logos).put("backdrops", new JSONArray());
    }

    private JSONObject movie(int id) throws JSONException {
        JSONArray movies = data.getJSONArray("movies");
        for (int i = 0; i < movies.length(); i++) {
            if (movies.getJSONObject(i).getInt("id") == id) return movies.getJSONObject(i);
        }
        return null;
    }

    private static String language(Map<String, String> query) {
        return query.getOrDefault("language", "en-US").split("-")[0];
    }

    private static String title(JSONObject movie, String lang) throws JSONException {
        String title = text(movie.getJSONObject("title"), lang);
        return title.isEmpty() ? movie.getJSONObject("title").getString("en") : title;
    }

    private static String text(JSONObject texts, String lang) {
        return texts.optString(lang, "");
    }

    /** A 32x18 PNG in one colour, taken from the file name so each image differs. */
    private static byte[] image(String file) throws IOException {
        // The size part of the path is ignored and every image is 32 by 18 pixels, unlike the real
        // image host, which serves the size asked for.
        BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
        int colour = (file.hashCode() & 0x7f7f7f) | 0x303030;
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 18; y++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
