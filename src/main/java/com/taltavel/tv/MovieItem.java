/*
 * Holds one movie's metadata as immutable strings and converts it to and from a flat JSONObject
 * with one key per field. toJson writes every field as-is. fromJson reads them back, filling any
 * missing key with an empty string. logoUrl is the exception: it comes back null when the stored
 * value is empty, the literal text "null", or ends in ".svg" in any letter case.
 */
package com.taltavel.tv;

import org.json.JSONObject;

/**
 * Data class for movie info.
 */
public class MovieItem {
    public final String title;
    public final String year;
    public final String genre;
    public final String runtime;
    public final String rating;
    public final String cast;
    public final String director;
    public final String overview;
    public final String backdropUrl;
    public final String logoUrl;    // null if empty, "null" or an SVG URL
    public final String certification;
    public final String rtScore;    // Rotten Tomatoes score

    /**
     * Stores the arguments unchanged; only fromJson applies the logoUrl filtering.
     */
    public MovieItem(String title, String year, String genre, String runtime,
                     String rating, String cast, String director, String overview,
                     String backdropUrl, String logoUrl,
                     String certification, String rtScore) {
        this.title = title;
        this.year = year;
        this.genre = genre;
        this.runtime = runtime;
        this.rating = rating;
        this.cast = cast;
        this.director = director;
        this.overview = overview;
        this.backdropUrl = backdropUrl;
        this.logoUrl = logoUrl;
        this.certification = certification;
        this.rtScore = rtScore;
    }

    /**
     * Exceptions from put are caught and ignored, so the caller always gets an object back even if
     * some keys were not written.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("year", year);
            json.put("genre", genre);
            json.put("runtime", runtime);
            json.put("rating", rating);
            json.put("cast", cast);
            json.put("director", director);
            json.put("overview", overview);
            json.put("backdropUrl", backdropUrl);
            json.put("logoUrl", logoUrl);
            json.put("certification", certification);
            json.put("rtScore", rtScore);
        } catch (Exception e) {}
        return json;
    }

    /**
     * A null input yields null rather than an item with empty fields.
     */
    public static MovieItem fromJson(JSONObject json) {
        if (json == null) return null;
        // Defaulting to "" here lets the emptiness check below also cover a missing key.
        String rawLogoUrl = json.optString("logoUrl", "");
        // Chặn logoUrl rỗng, "null" string và SVG URLs
        String safeLogoUrl = null;
        if (!rawLogoUrl.isEmpty() && !"null".equals(rawLogoUrl)) {
            // For example, "poster/Logo.SVG" lowercases to "poster/logo.svg", matches the suffix,
            // and leaves safeLogoUrl null.
            String lower = rawLogoUrl.toLowerCase();
            if (!lower.endsWith(".svg")) {
                safeLogoUrl = rawLogoUrl;
            }
        }
        return new MovieItem(
            json.optString("title", ""),
            json.optString("year", ""),
            json.optString("genre", ""),
            json.optString("runtime", ""),
            json.optString("rating", ""),
            json.optString("cast", ""),
            json.optString("director", ""),
            json.optString("overview", ""),
            json.optString("backdropUrl", ""),
            safeLogoUrl,
            json.optString("certification", ""),
            json.optString("rtScore", "")
        );
    }
}
