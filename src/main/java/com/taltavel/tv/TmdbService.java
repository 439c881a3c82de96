package com.taltavel.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service that fetches trending movie data from TMDB and keeps it in a disk cache.
 * Supports dynamic language switching — fetches data in the selected language.
 */
public class TmdbService {

    private static final String TAG = "TmdbService";

    // TMDB API key
    private static final String API_KEY = "YOUR_TMDB_API_KEY";
    // API and image addresses; the system properties taltavel.tmdb.api and taltavel.tmdb.images
    // point them elsewhere.
    private static final String API_BASE = System.getProperty("taltavel.tmdb.api", "https://api.themoviedb.org/3");
    private static final String IMAGE_HOST = System.getProperty("taltavel.tmdb.images", "https://image.tmdb.org");
    /**
     * Backdrops use the w1920 size. Logos are built separately with w500.
     */
    private static final String IMAGE_BASE = IMAGE_HOST + "/t/p/w1920";

    // Disk cache for storing full movie list across sessions
    private static final String PREF_CACHE_NAME = "tmdb_cache";
    private static final String KEY_CACHED_MOVIES = "cached_movies";
    private static final String KEY_CURRENT_INDEX = "current_index";
    private static final String KEY_LAST_FETCH = "last_online_fetch";
    /**
     * 86,400,000 ms.
     */
    private static final long CACHE_TTL_MS = 24 * 60 * 60 * 1000L; // 24 hours

    // Genre names (TMDB genre id -> name) used for the trending list's genre_ids
    private static final Map<Integer, String> GENRES_FALLBACK = new HashMap<Integer, String>() {{
        put(28, "Action"); put(12, "Adventure"); put(16, "Animation"); put(35, "Comedy"); put(80, "Crime");
        put(18, "Drama"); put(14, "Fantasy"); put(27, "Horror"); put(9648, "Mystery"); put(10749, "Romance");
        put(878, "Science Fiction"); put(53, "Thriller"); put(10752, "War");
    }};

    /**
     * A single thread runs the fetches one at a time. Each fetch makes up to three serial requests
     * per movie with 8 s timeouts, so later calls queue behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final List<MovieItem> movieList = new ArrayList<>();
    private int currentIndex = 0;

    /** Callback for when movies are loaded */
    public interface OnMoviesLoadedCallback {
        void onMovieReady(MovieItem movie);
    }

    /** Constructor with Context for disk caching */
    public TmdbService(Context context) {
        // The application context is kept so the service does not hold on to an Activity.
        this.context = context != null ? context.getApplicationContext() : null;
        loadCachedMovies();
    }

    /** Constructor without Context (no disk caching) */
    public TmdbService() {
        this.context = null;
    }

    /** Get current language code from app preferences */
    public String getCurrentLanguage() {
        // Without a context the language is fixed to "vi", and all cache keys and request tags
        // follow from it.
        if (context == null) return "vi";
        try {
            AppPreferences prefs = new AppPreferences(context);
            String lang = prefs.getLanguage();
            return (lang != null && !lang.isEmpty()) ? lang : LanguageManager.getDefaultLanguageCode();
        } catch (Exception ignored) {
            return LanguageManager.getDefaultLanguageCode();
        }
    }

    /** Get TMDB API language tag for the given app language code. */
    public static String getTmdbLanguageTag(String langCode) {
        // Null and unmapped codes fall back to en-US.
        if (langCode == null) return "en-US";
        // Map simple 2-letter codes to TMDB-safe locale tags (with region)
        switch (langCode.toLowerCase(Locale.ROOT)) {
            case "vi": return "vi-VN";
            case "en": return "en-US";
            case "ko": return "ko-KR";
            case "ja": return "ja-JP";
            case "zh": return "zh-CN";
            // The lowercased Android resource-style code for Traditional Chinese.
            case "zh-rtw": return "zh-TW";
            case "th": return "th-TH";
            case "fr": return "fr-FR";
            case "de": return "de-DE";
            case "es": return "es-ES";
            case "pt": return "pt-PT";
            case "ru": return "ru-RU";
            case "ar": return "ar-SA";
            case "hi": return "hi-IN";
            // "in" is the legacy Java/Android code for Indonesian. TMDB expects "id".
            case "in": return "id-ID";
            case "ms": return "ms-MY";
            case "it": return "it-IT";
            case "nl": return "nl-NL";
            case "pl": return "pl-PL";
            case "tr": return "tr-TR";
            default: return "en-US";
        }
    }

    /** Get TMDB Logo language code (uses base ISO code, e.g. "zh" for zh-rTW).
     * TMDB filters logos by ISO 639-1 code. */
    public static String getTmdbLogoLanguage(String langCode) {
        if (langCode == null) return "en";
        String lower = langCode.toLowerCase(Locale.ROOT);
        if ("zh-rtw".equals(lower)) return "zh"; // TMDB uses zh for logos
        if ("in".equals(lower)) return "id";
        return lower;
    }

    // Language-specific cache keys — each language has its own movie list
    private String getCacheKeyMovies() { return KEY_CACHED_MOVIES + "_" + getCurrentLanguage(); }
    private String getCacheKeyIndex() { return KEY_CURRENT_INDEX + "_" + getCurrentLanguage(); }
    private String getCacheKeyLastFetch() { return KEY_LAST_FETCH + "_" + getCurrentLanguage(); }

    /** Check if movie list is loaded */
    public boolean hasMovies() {
        // Every read and write of movieList and currentIndex is guarded by the movieList monitor.
        // The fetch thread and the main thread both touch them.
        synchronized (movieList) { return !movieList.isEmpty(); }
    }

    /** Get the currently displayed movie (safe, won't advance index) */
    public MovieItem getCurrentMovie() {
        synchronized (movieList) {
            if (movieList.isEmpty()) return null;
            int safeIndex = currentIndex;
            // Falls back to the first movie if the index is out of range for the current list.
            if (safeIndex < 0 || safeIndex >= movieList.size()) safeIndex = 0;
            return movieList.get(safeIndex);
        }
    }

    /** Load cached movies from disk (called on init) */
    private void loadCachedMovies() {
        if (context == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_CACHE_NAME, Context.MODE_PRIVATE);
            String json = prefs.getString(getCacheKeyMovies(), null);
            if (json == null || json.isEmpty()) return;

            JSONArray arr = new JSONArray(json);
            List<MovieItem> cached = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                MovieItem movie = MovieItem.fromJson(arr.getJSONObject(i));
                // Cached items without a backdrop are dropped. If all are dropped, the current
                // list is left as it was.
                if (movie != null && movie.backdropUrl != null && !movie.backdropUrl.isEmpty()) {
                    cached.add(movie);
                }
            }
            if (!cached.isEmpty()) {
                synchronized (movieList) {
                    movieList.clear();
                    movieList.addAll(cached);
                    int savedIndex = prefs.getInt(getCacheKeyIndex(), 0);
                    // A saved index that does not fit the loaded list restarts at 0.
                    currentIndex = (savedIndex >= 0 && savedIndex < movieList.size()) ? savedIndex : 0;
                    Log.d(TAG, "Loaded " + movieList.size() + " cached movies for lang [" + 
                          getCurrentLanguage() + "] (index " + currentIndex + ")");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to load cached movies: " + e.getMessage());
        }
    }

    /** Save movies to disk cache */
    private void saveCachedMovies(List<MovieItem> movies) {
        // An empty result is never written, so a failed or empty fetch cannot wipe an existing
        // cache.
        if (context == null || movies == null || movies.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray();
            for (MovieItem movie : movies) {
                arr.put(movie.toJson());
            }
            SharedPreferences prefs = context.getSharedPreferences(PREF_CACHE_NAME, Context.MODE_PRIVATE);
            // List, index and fetch time go in one edit. The fetch time is what startFetch
            // compares against CACHE_TTL_MS.
            prefs.edit()
                .putString(getCacheKeyMovies(), arr.toString())
                .putInt(getCacheKeyIndex(), currentIndex)
                .putLong(getCacheKeyLastFetch(), System.currentTimeMillis())
                .apply();
            Log.d(TAG, "Saved " + movies.size() + " movies to disk cache for lang [" + 
                  getCurrentLanguage() + "] (currentIndex " + currentIndex + ")");
        } catch (Exception ignored) {
        }
    }

    /**
     * Start fetching movies:
     * 1. If cached movies exist -> return the current cached movie instantly for quick display
     * 2. If cache is expired or empty -> fetch new ones online from a random page (1-3)
     */
    public void startFetch(OnMoviesLoadedCallback callback) {
        // 1. Return cached movie instantly for instant display
        if (!movieList.isEmpty() && callback != null) {
            // Shows the cached movie before any network work, so the first frame does not wait on
            // the fetch.
            callback.onMovieReady(getCurrentMovie());
        }

        // 2. Decide whether to fetch online
        boolean shouldFetch = true;
        if (!movieList.isEmpty()) {
            // Reached only with a non-empty list and no context. Without prefs the TTL cannot be
            // checked, so nothing is fetched.
            if (context == null) return;
            SharedPreferences prefs = context.getSharedPreferences(PREF_CACHE_NAME, Context.MODE_PRIVATE);
            // A missing timestamp defaults to 0, which makes the age exceed the TTL and forces a
            // fetch.
            long lastFetch = prefs.getLong(getCacheKeyLastFetch(), 0);
            long timeSinceFetch = System.currentTimeMillis() - lastFetch;
            
            // If cache is fresh (< 24h old), don't fetch again
            if (timeSinceFetch <= CACHE_TTL_MS) {
                shouldFetch = false;
            }
        }

        if (shouldFetch) {
            // Background fetch to avoid repeating movies
            executor.execute(() -> {
                // 1 + nextInt(3) yields 1, 2 or 3.
                int randomPage = 1 + new Random().nextInt(3); // Pick page 1, 2, or 3 randomly
                fetchMoviesOnline(randomPage, callback);
            });
        }
    }

    /** Fetch the next batch of movies in the background silently */
    public void fetchNextBatchSilently() {
        executor.execute(() -> {
            // Always fetch the next batch with a random page (1, 2, or 3) 
            // to keep the list fresh and avoid repetition
            int randomPage = 1 + new Random().nextInt(3);
            fetchMoviesOnline(randomPage, null);
        });
    }

    /** Call when app language changes — clears movie list and refetches in new language */
    public void onLanguageChanged(OnMoviesLoadedCallback callback) {
        synchronized (movieList) {
            // Clearing first means the refetch below becomes the visible list if the new language
            // has no cache. If a cache exists it is shown instead, and the refetch only updates
            // disk.
            movieList.clear();
        }
        
        // Try to load cached movies for the newly selected language.
        // This restores the cached movies and index saved for that language.
        loadCachedMovies();
        
        MovieItem current = getCurrentMovie();
        if (current != null && callback != null) {
            callback.onMovieReady(current);
        }
        
        executor.execute(() -> {
            // A language change always starts from page 1, unlike the random page used elsewhere.
            fetchMoviesOnline(1, callback);
        });
    }

    // ================================================================
    // ONLINE FETCH (runs in background, updates cache)
    // ================================================================

    private void fetchMoviesOnline(int startPage, OnMoviesLoadedCallback callback) {
        try {
            String lang = getCurrentLanguage();
            String tmdbLang = getTmdbLanguageTag(lang);
            String logoLang = getTmdbLogoLanguage(lang);

            // Fetch 1 page of trending movies per call
            String response = httpGet(API_BASE + "/trending/movie/week?api_key=" + API_KEY +
                    "&language=" + tmdbLang + "&page=" + startPage);
            if (response == null) return;

            JSONObject json = new JSONObject(response);
            JSONArray results = json.optJSONArray("results");
            if (results == null) return;

            // Parse up to 15 movies of the page
            List<MovieItem> moviesPage = new ArrayList<>();
            // Entries skipped for a missing backdrop still count toward the 15, so a page can
            // yield fewer items.
            for (int i = 0; i < results.length() && i < 15; i++) {
                JSONObject item = results.getJSONObject(i);
                String backdrop = item.optString("backdrop_path", "");
                // A JSON null can come back from optString as the text "null", so both forms are
                // treated as missing.
                if (backdrop.isEmpty() || backdrop.equals("null")) continue;

                int movieId = item.optInt("id", 0);
                // Locale.ROOT keeps upper-casing independent of the device locale, e.g. the
                // Turkish dotted i.
                String title = item.optString("title", "").toUpperCase(Locale.ROOT);
                String releaseDate = item.optString("release_date", "");
                // A date shorter than four characters (missing or empty) falls back to "2024".
                String year = releaseDate.length() >= 4 ? releaseDate.substring(0, 4) : "2024";

                // Generate a reliable, deterministic viewing percentage / match badge
                double voteAverage = item.optDouble("vote_average", 0.0);
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                String rating = String.format(Locale.US, "%.1f", voteAverage);
                
                // Base mapping from TMDB vote_average (typically 0 to 10) to match scores
                int percent = 60;
                if (voteAverage >= 8.0) {
                    percent = 88 + (int)((voteAverage - 8.0) * 10.0);
                } else if (voteAverage >= 7.0) {
                    percent = 76 + (int)((voteAverage - 7.0) * 12.0);
                } else if (voteAverage >= 6.0) {
                    percent = 64 + (int)((voteAverage - 6.0) * 12.0);
                } else {
                    percent = 55 + (int)((voteAverage - 5.0) * 9.0);
                }
                
                // Vary slightly (seeded by movie ID so it's consistent for each movie,
                // but looks varied across different movies)
                int jitter = Math.abs((int)(voteAverage * 100) ^ (movieId * 37)) % 19 - 7; // range [-7, +11]
                
                percent += jitter;
                percent = Math.max(52, Math.min(98, percent));
                
                // Ensure it never exactly matches the plain "X.X/10" rating text
                int plainPercent = (int) Math.round(voteAverage * 10);
                // Runs after the clamp, so the final value can fall outside 52..98.
                if (percent == plainPercent) {
                    percent += (jitter >= 0 ? 5 : -4);
                }
                
                String matchText = "🍅 " + percent + "%";

                String overview = item.optString("overview", "");

                // Use genre_ids from list mapping (no extra /genre/movie/list network request needed)
                StringBuilder genreBuilder = new StringBuilder();
                JSONArray genreIds = item.optJSONArray("genre_ids");
                if (genreIds != null) {
                    // Only the first three ids are looked at. Ids missing from GENRES_FALLBACK are
                    // dropped, so fewer than three names can result. If none match, the text falls
                    // back to "Movie".
                    for (int g = 0; g < genreIds.length() && g < 3; g++) {
                        int genreId = genreIds.getInt(g);
                        if (GENRES_FALLBACK.containsKey(genreId)) {
                            if (genreBuilder.length() > 0) genreBuilder.append(" • ");
                            genreBuilder.append(GENRES_FALLBACK.get(genreId));
                        }
                    }
                }
                String genres = genreBuilder.length() > 0 ? genreBuilder.toString() : "Movie";
                String runtime = "2h 15min"; // Default, replaced by the detail runtime
                
                // Initialize defaults (overwritten during the detail fetch)
                String cast = "";
                String director = "";
                String certification = "PG-13"; // Sensible default

                String logoUrl = null;

                if (movieId > 0) {
                    // Single request with append_to_response: certification (release_dates),
                    // director/cast (credits) and logos (images)
                    String detailUrl = API_BASE + "/movie/" + movieId + "?api_key=" + API_KEY +
                            "&language=" + tmdbLang + "&append_to_response=release_dates,credits,images&include_image_language=" + logoLang + ",en,null";
                    try {
                        String detailRes = httpGet(detailUrl);
                        if (detailRes != null) {
                            JSONObject detailJson = new JSONObject(detailRes);
                            
                            // Title in target language
                            String detailTitle = detailJson.optString("title", "");
                            if (!detailTitle.isEmpty()) {
                                title = detailTitle.toUpperCase(Locale.ROOT);
                            }
                            
                            // Overview in target language
                            String detailOverview = detailJson.optString("overview", "");
                            if (!detailOverview.isEmpty()) {
                                overview = detailOverview;
                            }
                            
                            // Genres in target language
                            JSONArray genresArray = detailJson.optJSONArray("genres");
                            if (genresArray != null && genresArray.length() > 0) {
                                StringBuilder gb = new StringBuilder();
                                for (int g = 0; g < genresArray.length() && g < 3; g++) {
                                    String gName = genresArray.getJSONObject(g).optString("name", "");
                                    if (!gName.isEmpty()) {
                                        if (gb.length() > 0) gb.append(" • ");
                                        gb.append(gName);
                                    }
                                }
                                if (gb.length() > 0) {
                                    genres = gb.toString();
                                }
                            }
                            
                            // Runtime
                            int rt = detailJson.optInt("runtime", 0);
                            if (rt > 0) {
                                // 135 minutes gives "2h 15min".
                                int hrs = rt / 60;
                                int mins = rt % 60;
                                runtime = hrs + "h " + mins + "min";
                            }
                            
                            // Certification (US or VN release)
                            JSONObject releaseDatesObj = detailJson.optJSONObject("release_dates");
                            if (releaseDatesObj != null) {
                                JSONArray resultsArr = releaseDatesObj.optJSONArray("results");
                                if (resultsArr != null) {
                                    for (int r = 0; r < resultsArr.length(); r++) {
                                        JSONObject regionObj = resultsArr.getJSONObject(r);
                                        String iso = regionObj.optString("iso_3166_1", "");
                                        if ("US".equalsIgnoreCase(iso) || "VN".equalsIgnoreCase(iso)) {
                                            JSONArray datesArr = regionObj.optJSONArray("release_dates");
                                            if (datesArr != null && datesArr.length() > 0) {
                                                for (int d = 0; d < datesArr.length(); d++) {
                                                    String cert = datesArr.getJSONObject(d).optString("certification", "");
                                                    if (!cert.isEmpty()) {
                                                        certification = cert;
                                                        break;
                                                    }
                                                }
                                            }
                                            // Stops scanning regions only once a certification
                                            // other than the default has been found. A region
                                            // whose value is literally "PG-13" therefore lets a
                                            // later US or VN entry override it. The first such
                                            // entry in response order wins.
                                            if (!"PG-13".equals(certification)) break;
                                        }
                                    }
                                }
                            }
                            
                            // Logos: first logo in the requested language, else English, else any
                            JSONObject images = detailJson.optJSONObject("images");
                            if (images != null) {
                                JSONArray logos = images.optJSONArray("logos");
                                if (logos != null && logos.length() > 0) {
                                    String logoPath = null;
                                    String exactLogo = null;
                                    String enLogo = null;
                                    String anyLogo = null;

                                    for (int l = 0; l < logos.length(); l++) {
                                        JSONObject logo = logos.getJSONObject(l);
                                        String path = logo.optString("file_path", "");
                                        String logoLangCode = logo.optString("iso_639_1", "");

                                        if (path.isEmpty() || path.equals("null")) continue;
                                        // SVG logos are skipped.
                                        if (path.toLowerCase(Locale.ROOT).endsWith(".svg")) continue;

                                        // An exact language match ends the scan. The English and
                                        // "any" candidates keep the first path seen.
                                        if (logoLang.equalsIgnoreCase(logoLangCode)) {
                                            exactLogo = path;
                                            break;
                                        } else if ("en".equalsIgnoreCase(logoLangCode) && enLogo == null) {
                                            enLogo = path;
                                        } else if (anyLogo == null) {
                                            anyLogo = path;
                                        }
                                    }
                                    
                                    logoPath = exactLogo != null ? exactLogo : (enLogo != null ? enLogo : anyLogo);
                                    if (logoPath != null) {
                                        logoUrl = IMAGE_HOST + "/t/p/w500" + logoPath;
                                    }
                                }
                            }
                            
                            // Credits (Director and Cast)
                            JSONObject credits = detailJson.optJSONObject("credits");
                            if (credits != null) {
                                JSONArray castArr = credits.optJSONArray("cast");
                                if (castArr != null && castArr.length() > 0) {
                                    StringBuilder castBuilder = new StringBuilder();
                                    int castCount = 0;
                                    for (int c = 0; c < castArr.length() && castCount < 3; c++) {
                                        if (castBuilder.length() > 0) castBuilder.append(", ");
                                        castBuilder.append(castArr.getJSONObject(c).optString("name", ""));
                                        castCount++;
                                    }
                                    if (castBuilder.length() > 0) cast = castBuilder.toString();
                                }
                                
                                JSONArray crewArr = credits.optJSONArray("crew");
                                if (crewArr != null) {
                                    for (int c = 0; c < crewArr.length(); c++) {
                                        JSONObject person = crewArr.getJSONObject(c);
                                        // Takes the first crew entry whose job is Director.
                                        if ("Director".equalsIgnoreCase(person.optString("job", ""))) {
                                            director = person.optString("name", "");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Ignore detail fetch failures for individual movies in background
                    }
                }
                
                // If we still don't have a logo URL after the detail-merged call
                if (logoUrl == null && movieId > 0) {
                    try {
                        String imagesUrl = API_BASE + "/movie/" + movieId + "/images?api_key=" + API_KEY +
                                "&include_image_language=" + logoLang + ",en,null";
                        String imgRes = httpGet(imagesUrl);
                        if (imgRes != null) {
                            JSONObject imgJson = new JSONObject(imgRes);
                            JSONArray logos = imgJson.optJSONArray("logos");
                            if (logos != null && logos.length() > 0) {
                                String logoPath = null;
                                String targetLogo = null;
                                String enLogo = null;
                                String anyLogo = null;

                                for (int l = 0; l < logos.length(); l++) {
                                    JSONObject logo = logos.getJSONObject(l);
                                    String path = logo.optString("file_path", "");
                                    String langCode = logo.optString("iso_639_1", "");

                                    if (path.isEmpty() || path.equals("null")) continue;
                                    if (path.toLowerCase(Locale.ROOT).endsWith(".svg")) continue;

                                    if (logoLang.equalsIgnoreCase(langCode)) {
                                        targetLogo = path;
                                        break;
                                    } else if ("en".equalsIgnoreCase(langCode) && enLogo == null) {
                                        enLogo = path;
                                    } else if (anyLogo == null) {
                                        anyLogo = path;
                                    }
                                }

                                logoPath = targetLogo != null ? targetLogo : (enLogo != null ? enLogo : anyLogo);
                                if (logoPath != null) {
                                    logoUrl = IMAGE_HOST + "/t/p/w500" + logoPath;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Ignore individual logo fetch failures
                    }
                }

                // If we still don't have an overview, fetch the movie detail in 'en-US'
                // to pull the English overview
                if (overview == null || overview.trim().isEmpty()) {
                    try {
                        String enDetailUrl = API_BASE + "/movie/" + movieId + "?api_key=" + API_KEY + "&language=en-US";
                        String detailRes = httpGet(enDetailUrl);
                        if (detailRes != null) {
                            JSONObject detailJson = new JSONObject(detailRes);
                            String enOverview = detailJson.optString("overview", "");
                            if (!enOverview.isEmpty()) {
                                overview = enOverview;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                
                // Fill a default overview if it is still missing
                if (overview == null || overview.trim().isEmpty()) {
                    // Example: "DUNE (2021) • Science Fiction • Adventure".
                    overview = title + " (" + year + ") • " + genres;
                }

                moviesPage.add(new MovieItem(title, year, genres, runtime, rating, cast, director, overview,
                        IMAGE_BASE + backdrop, logoUrl, certification, matchText));
            }

            // A page that produced nothing leaves both the in-memory list and the disk cache
            // untouched.
            if (moviesPage.isEmpty()) return;

            // Sort movies so items with a valid logo come first
            List<MovieItem> itemsWithLogo = new ArrayList<>();
            List<MovieItem> itemsWithoutLogo = new ArrayList<>();
            for (MovieItem m : moviesPage) {
                if (m.logoUrl != null && !m.logoUrl.isEmpty()) {
                    itemsWithLogo.add(m);
                } else {
                    itemsWithoutLogo.add(m);
                }
            }
            // Only logo items are shuffled. Items without a logo stay in API order after them.
            Collections.shuffle(itemsWithLogo); // Random order across sessions
            moviesPage.clear();
            moviesPage.addAll(itemsWithLogo);
            moviesPage.addAll(itemsWithoutLogo);

            // Runs on the main thread, so the list swap and the save happen in order with UI
            // reads. The fresh page replaces the in-memory list only when it is empty; otherwise
            // the user is already browsing cached items, and the page is only written to disk for
            // the next load.
            mainHandler.post(() -> {
                // A page fetched for a language that is no longer chosen is dropped, so it is
                // neither shown nor saved under the new language's cache key.
                if (!lang.equals(getCurrentLanguage())) return;
                synchronized (movieList) {
                    if (movieList.isEmpty()) {
                        movieList.clear();
                        movieList.addAll(moviesPage);
                        currentIndex = 0; // Start fresh
                        saveCachedMovies(moviesPage);
                        if (callback != null && !movieList.isEmpty()) {
                            callback.onMovieReady(movieList.get(0));
                        }
                    } else {
                        // Silently update cache for next launch, but don't update active UI state 
                        // because the user has already seen movies from the cache
                        saveCachedMovies(moviesPage);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Failed online fetch: " + e.getMessage());
        }
    }

    // ================================================================
    // HTTP HELPER
    // ================================================================

    private String httpGet(String urlStr) {
        // Returns the body only for HTTP 200. Any other status or any exception gives null, which
        // callers treat as "no data". Lines are joined without separators, which is harmless for
        // JSON.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "TaltavelTV/1.0 (Android TV)");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            if (conn.getResponseCode() == 200) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    return sb.toString();
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    // ================================================================
    // PUBLIC API (for TV mode switching)
    // ================================================================

    /** Get ALL cached movies (for dropdown selection in TV mode) */
    public List<MovieItem> getAllCachedMovies() {
        synchronized (movieList) {
            return new ArrayList<>(movieList);
        }
    }

    /** Get the next movie in sequence (advances internal index). */
    public MovieItem getNextMovie() {
        synchronized (movieList) {
            if (movieList.isEmpty()) return null;
            // Wraps to 0 after the last item, e.g. index 14 of 15 goes to 0.
            currentIndex = (currentIndex + 1) % movieList.size();
            // Persist updated index
            if (context != null) {
                context.getSharedPreferences(PREF_CACHE_NAME, Context.MODE_PRIVATE)
                    .edit().putInt(getCacheKeyIndex(), currentIndex).apply();
            }
            
            if (currentIndex == 0) {
                // The wrap back to 0 queues a new page. The list here is non-empty, so that fetch
                // only rewrites the disk cache. The shown sequence changes only after a later
                // loadCachedMovies call.
                fetchNextBatchSilently();
            }
            return movieList.get(currentIndex);
        }
    }

    /** Peek at the next movie WITHOUT advancing the index (for precaching). */
    public MovieItem peekNextMovie() {
        synchronized (movieList) {
            if (movieList.isEmpty()) return null;
            // Same wrap as getNextMovie, without changing or saving the index.
            int nextIdx = (currentIndex + 1) % movieList.size();
            return movieList.get(nextIdx);
        }
    }

    /** Preload the Glide disk cache for the next movie's images. */
    public void preloadNextMovie() {
        if (context == null || movieList.isEmpty()) return;
        MovieItem next = peekNextMovie();
        if (next == null) return;
        
        // Glide requests are started from the main thread.
        mainHandler.post(() -> {
            try {
                // Pre-cache backdrop into Glide disk cache
                if (next.backdropUrl != null && !next.backdropUrl.isEmpty()) {
                    Glide.with(context)
                        .load(next.backdropUrl)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(1920, 1080)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .preload();
                }
                // Pre-cache logo
                if (next.logoUrl != null && !next.logoUrl.isEmpty()) {
                    Glide.with(context)
                        .load(next.logoUrl)
                        .override(360, 140)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .preload();
                }
            } catch (Exception ignored) {
                // Preload is best-effort
            }
        });
    }
}
