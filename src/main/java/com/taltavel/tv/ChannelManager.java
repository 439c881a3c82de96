/*
 * Turns several sources into one list of launcher rows, each a ChannelItem holding a few
 * ProgramItem cards, in a single static call. loadAllChannels reads the movie cache first. It then
 * loads the TV content provider's channel table into a map keyed by channel id and attaches
 * preview programs to those entries, and only rows that received a program are added. Watch Next
 * is inserted at the front, and a hard-coded six-card fallback row is appended last only when its
 * package is installed and enabled and the provider gave it no populated row. isPackageInstalled
 * gates both the provider channels and that fallback.
 */
package com.taltavel.tv;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the launcher's channel rows from the TMDB cache, the TV provider
 * (channels, preview programs, watch next) and a fallback VXM channel.
 */
public class ChannelManager {

    private static final String TAG = "ChannelManager";

    /**
     * One card in a row; channelId echoes the owning ChannelItem's id, including the negative ids
     * of rows built here rather than read from the provider.
     */
    public static class ProgramItem {
        public long id;
        public long channelId;
        public String title;
        public String posterArtUri;
        public String intentUri;
        public String packageName;
        /**
         * loadAllChannels sets this for every fallback card and, for provider programs, from the
         * package name and title prefixes.
         */
        public boolean isLogoCard;

        /**
         * Same as the full constructor with isLogoCard false; used for movie and Watch Next cards.
         */
        public ProgramItem(long id, long channelId, String title, String posterArtUri,
                   String intentUri, String packageName) {
            this(id, channelId, title, posterArtUri, intentUri, packageName, false);
        }

        public ProgramItem(long id, long channelId, String title, String posterArtUri,
                   String intentUri, String packageName, boolean isLogoCard) {
            this.id = id;
            this.channelId = channelId;
            // A null title becomes an empty string, while posterArtUri, intentUri and packageName
            // keep null as given.
            this.title = title != null ? title : "";
            this.posterArtUri = posterArtUri;
            this.intentUri = intentUri;
            this.packageName = packageName;
            this.isLogoCard = isLogoCard;
        }
    }

    /**
     * A row whose programs list is filled after construction; every row loadAllChannels returns
     * holds at least one program.
     */
    public static class ChannelItem {
        public long id;
        public String packageName;
        public String displayName;
        public String type;
        public String appName;
        public Drawable appIcon;
        public List<ProgramItem> programs = new ArrayList<>();

        public ChannelItem(long id, String packageName, String appName, Drawable appIcon,
                           String displayName, String type) {
            this.id = id;
            this.packageName = packageName;
            // A null label falls back to the package name.
            this.appName = appName != null ? appName : packageName;
            this.appIcon = appIcon;
            // Null and empty names both become the literal "Channel".
            this.displayName = (displayName != null && !displayName.isEmpty())
                    ? displayName : "Channel";
            this.type = type;
        }

        /**
         * Rows built here map their type to a fixed key, so their ids never reach it. Provider
         * rows combine package and id, e.g. package "a.b" with id 42 gives "channel_a.b#42", so
         * two channels of one app stay distinct. The id-less form is reached only for ids of zero
         * or below, which loadAllChannels never keeps from the provider.
         */
        public String getUniqueKey() {
            if ("WATCH_NEXT".equals(type)) return "channel_watch_next";
            if ("TMDB_TRENDING".equals(type)) return "channel_tmdb_trending";
            if ("TMDB_POPULAR".equals(type)) return "channel_tmdb_popular";
            if ("VXM_FALLBACK".equals(type)) return "channel_com.vxm.voiceassist.googletv";
            return id > 0 ? ("channel_" + packageName + "#" + id) : ("channel_" + packageName);
        }
    }

    /**
     * Returns a new list, empty when context is null. Rows are ordered as Watch Next if present,
     * then trending and popular movies, then provider channels in HashMap iteration order rather
     * than provider order, then the fallback. Each provider query has its own try block, so a
     * failure or null cursor in one step leaves the other steps' rows intact.
     */
    public static List<ChannelItem> loadAllChannels(Context context, TmdbService tmdbService) {
        List<ChannelItem> channelList = new ArrayList<>();
        if (context == null) return channelList;

        PackageManager pm = context.getPackageManager();

        // TMDB Movies Channel
        boolean vxmPrioritizedVNTV = false;
        // A null service and an empty cache both skip the movie rows entirely.
        List<MovieItem> trendingMovies = tmdbService != null ? tmdbService.getAllCachedMovies() : null;
        if (trendingMovies != null && !trendingMovies.isEmpty()) {
            // 1. Trending movies channel
            ChannelItem trendingChannel = new ChannelItem(-888L, "com.taltavel.tv",
                    context.getString(R.string.ch_trending_movies),
                    ContextCompat.getDrawable(context, R.drawable.banner),
                    context.getString(R.string.ch_trending_movies_desc),
                    "TMDB_TRENDING");
            
            // The first six cached movies form the trending row; e.g. 20 cached movies give
            // trendLength 6 and popLength 5, so entries from index 11 on are never shown.
            int trendLength = Math.min(trendingMovies.size(), 6);
            for (int i = 0; i < trendLength; i++) {
                MovieItem movie = trendingMovies.get(i);
                // Program ids run 1..6 here and continue from 7 in the popular row; the intent URI
                // encodes the cache index i, not a field of the movie.
                trendingChannel.programs.add(new ProgramItem(
                        i + 1,
                        -888L,
                        movie.title,
                        movie.backdropUrl,
                        "tmdb:movie:" + i,
                        "com.taltavel.tv"
                ));
            }
            channelList.add(trendingChannel);

            // 2. Popular movies channel
            if (trendingMovies.size() > trendLength) {
                // Only built when more than six movies are cached.
                ChannelItem popularChannel = new ChannelItem(-889L, "com.taltavel.tv",
                        context.getString(R.string.ch_popular_movies),
                        ContextCompat.getDrawable(context, R.drawable.banner),
                        context.getString(R.string.ch_popular_movies_desc),
                        "TMDB_POPULAR");
                
                // Popular starts at cache index 6, after the trending row, and takes at most 5.
                // Example: 8 cached movies gives popLength = min(2, 5) = 2, so indices 6–7 with
                // program ids 7–8.
                int popLength = Math.min(trendingMovies.size() - trendLength, 5);
                for (int i = 0; i < popLength; i++) {
                    MovieItem movie = trendingMovies.get(trendLength + i);
                    popularChannel.programs.add(new ProgramItem(
                            trendLength + i + 1,
                            -889L,
                            movie.title,
                            movie.backdropUrl,
                            "tmdb:movie:" + (trendLength + i),
                            "com.taltavel.tv"
                    ));
                }
                channelList.add(popularChannel);
            }
        }

        // Keyed by provider _id so preview programs can be attached through their channel_id;
        // entries become rows only if Step 2 gives them programs.
        Map<Long, ChannelItem> channelMap = new HashMap<>();

        // Step 1: Load channels
        Uri channelUri = Uri.parse("content://android.media.tv/channel");
        // Null projection, selection and sort read every column and row; columns are found by
        // name, and a missing one yields the defaults below.
        try (Cursor cursor = context.getContentResolver().query(channelUri, null, null, null, null)) {
            if (cursor != null) {
                int idIdx = cursor.getColumnIndex("_id");
                int pkgIdx = cursor.getColumnIndex("package_name");
                int nameIdx = cursor.getColumnIndex("display_name");
                int typeIdx = cursor.getColumnIndex("type");

                while (cursor.moveToNext()) {
                    // Missing columns give id -1 and empty strings, which the next checks reject.
                    long id = idIdx != -1 ? cursor.getLong(idIdx) : -1;
                    String pkg = pkgIdx != -1 ? cursor.getString(pkgIdx) : "";
                    String name = nameIdx != -1 ? cursor.getString(nameIdx) : "";
                    String type = typeIdx != -1 ? cursor.getString(typeIdx) : "";

                    // Drops rows without a positive id or a package, and rows whose app is missing
                    // or disabled.
                    if (id <= 0 || pkg.isEmpty()) continue;
                    if (!isPackageInstalled(pm, pkg)) continue;

                    String appName = pkg;
                    Drawable appIcon = null;
                    // Lookup failures are ignored, leaving the package name as label and a null
                    // icon.
                    try {
                        ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
                        appName = pm.getApplicationLabel(appInfo).toString();
                        appIcon = pm.getApplicationIcon(appInfo);
                    } catch (Exception ignored) {}

                    ChannelItem channel = new ChannelItem(id, pkg, appName, appIcon, name, type);
                    
                    channelMap.put(id, channel);
                }
            }
        } catch (Exception e) {
            // An exception abandons the remaining channel rows but keeps those already in
            // channelMap, and the later steps still run.
            Log.w(TAG, "Query channels: " + e.getMessage());
        }

        // Step 2: Load preview programs
        if (!channelMap.isEmpty()) {
            // Skipped when no channel survived Step 1, because programs are kept only for channels
            // in the map.
            Uri programUri = Uri.parse("content://android.media.tv/preview_program");
            try (Cursor cursor = context.getContentResolver().query(programUri, null, null, null, null)) {
                if (cursor != null) {
                    int pIdIdx = cursor.getColumnIndex("_id");
                    int chanIdIdx = cursor.getColumnIndex("channel_id");
                    int titleIdx = cursor.getColumnIndex("title");
                    int posterIdx = cursor.getColumnIndex("poster_art_uri");
                    int intentIdx = cursor.getColumnIndex("intent_uri");
                    int pkgIdx = cursor.getColumnIndex("package_name");

                    while (cursor.moveToNext()) {
                        long pId = pIdIdx != -1 ? cursor.getLong(pIdIdx) : -1;
                        long chanId = chanIdIdx != -1 ? cursor.getLong(chanIdIdx) : -1;
                        String title = titleIdx != -1 ? cursor.getString(titleIdx) : "";
                        String poster = posterIdx != -1 ? cursor.getString(posterIdx) : "";
                        String intent = intentIdx != -1 ? cursor.getString(intentIdx) : "";
                        String pkg = pkgIdx != -1 ? cursor.getString(pkgIdx) : "";

                        // Programs whose channel_id is not in the map are dropped, and each
                        // channel keeps only the first six rows the cursor returns for it.
                        ChannelItem ch = channelMap.get(chanId);
                        if (ch != null && ch.programs.size() < 6) {
                            // Upper-casing with Locale.ROOT keeps the prefix test independent of
                            // the device locale; e.g. a title "vtv3 live", or any package
                            // containing "vxm", marks a logo card.
                            boolean isLogoCard = pkg.contains("vxm") || (title != null && (title.toUpperCase(Locale.ROOT).startsWith("VTV") || title.toUpperCase(Locale.ROOT).startsWith("HTV") || title.toUpperCase(Locale.ROOT).startsWith("THVL")));
                            ch.programs.add(new ProgramItem(pId, chanId, title, poster, intent, pkg, isLogoCard));
                        }
                    }
                }
            } catch (Exception ignored) {}

            // Only channels that received a program become rows; if the fallback package already
            // supplies a populated channel, the flag set here stops Step 4 from adding a second
            // row for it.
            for (ChannelItem ch : channelMap.values()) {
                if (ch.programs != null && !ch.programs.isEmpty()) {
                    channelList.add(ch);
                    if ("com.vxm.voiceassist.googletv".equals(ch.packageName)) {
                        vxmPrioritizedVNTV = true;
                    }
                }
            }
        }

        // Step 3: Watch Next Channel
        Uri watchNextUri = Uri.parse("content://android.media.tv/watch_next_program");
        // Watch Next programs are read for every package, without the installed check applied to
        // channels.
        try (Cursor wCursor = context.getContentResolver().query(watchNextUri, null, null, null, null)) {
            if (wCursor != null) {
                int wIdIdx = wCursor.getColumnIndex("_id");
                int wTitleIdx = wCursor.getColumnIndex("title");
                int wPosterIdx = wCursor.getColumnIndex("poster_art_uri");
                int wIntentIdx = wCursor.getColumnIndex("intent_uri");
                int wPkgIdx = wCursor.getColumnIndex("package_name");

                List<ProgramItem> wPrograms = new ArrayList<>();
                // moveToNext runs before the size test, so reading stops once six programs are
                // collected.
                while (wCursor.moveToNext() && wPrograms.size() < 6) {
                    long pId = wIdIdx != -1 ? wCursor.getLong(wIdIdx) : -1;
                    String title = wTitleIdx != -1 ? wCursor.getString(wTitleIdx) : "";
                    String poster = wPosterIdx != -1 ? wCursor.getString(wPosterIdx) : "";
                    String intent = wIntentIdx != -1 ? wCursor.getString(wIntentIdx) : "";
                    String pkg = wPkgIdx != -1 ? wCursor.getString(wPkgIdx) : "";

                    // Every Watch Next card uses -999 as its channel id, matching the row built
                    // below.
                    wPrograms.add(new ProgramItem(pId, -999, title, poster, intent, pkg));
                }

                if (!wPrograms.isEmpty()) {
                    ChannelItem wChannel = new ChannelItem(-999L, "android.media.tv",
                            context.getString(R.string.ch_watch_next),
                            ContextCompat.getDrawable(context, android.R.drawable.ic_media_play),
                            context.getString(R.string.ch_watch_next_desc),
                            "WATCH_NEXT");
                    wChannel.programs.addAll(wPrograms);
                    // Index 0 puts Watch Next ahead of the movie rows added earlier.
                    channelList.add(0, wChannel);
                }
            }
        } catch (Exception ignored) {}

        // Step 4: VN TV backup preview channel only when the real provider did not already prioritize it.
        if (isPackageInstalled(pm, "com.vxm.voiceassist.googletv") && !vxmPrioritizedVNTV) {
            // Shared by the row and, offset by 0..5, its six cards; getUniqueKey ignores it for
            // this row's type.
            long vxmId = 1201981662L;
            Drawable vxmIcon = getAppIcon(pm, "com.vxm.voiceassist.googletv");
            ChannelItem vxmChannel = new ChannelItem(vxmId, "com.vxm.voiceassist.googletv", "VXM TV", vxmIcon, context.getString(R.string.ch_online_tv), "VXM_FALLBACK");

            // names, logos and urls are parallel arrays read by the same index, and the loop below
            // assumes exactly six entries in each.
            String[] names = {"VTV1 HD", "VTV2 HD", "VTV3 HD", "VTV5 HD", "HTV7 HD", "THVL1 HD"};
            int[] logos = {
                R.drawable.ic_ch_vtv1,
                R.drawable.ic_ch_vtv2,
                R.drawable.ic_ch_vtv3,
                R.drawable.ic_ch_vtv5,
                R.drawable.ic_ch_htv7,
                R.drawable.ic_ch_thvl1
            };
            String[] urls = {
                "https://stream-host.example/c.php?k=91fda8c",
                "https://stream-host.example/c.php?k=f545cd4",
                "https://stream-host.example/c.php?k=4eb5844",
                "https://stream-host.example/c.php?k=ae8ecf4",
                "https://stream-host.example/c.php?k=2a99d18",
                "https://stream-host.example/c.php?k=ddf8023"
            };

            for (int i = 0; i < 6; i++) {
                String name = names[i];
                // An android.resource URI to this app's own drawable, so the poster loads from
                // this package rather than the target app.
                String posterUri = "android.resource://" + context.getPackageName() + "/" + logos[i];
                // Builds an intent in the "intent:" URI syntax with an explicit component and
                // string extras for the URL and name; Uri.encode keeps characters such as ';' or
                // '=' from breaking that syntax.
                String intentUri = "intent:#Intent;component=com.vxm.voiceassist.googletv/com.vxm.voiceassist.PlayerActivity;S.extra_url=" + Uri.encode(urls[i]) + ";S.extra_name=" + Uri.encode(name) + ";end";
                vxmChannel.programs.add(new ProgramItem(vxmId + i, vxmId, name, posterUri, intentUri, "com.vxm.voiceassist.googletv", true));
            }
            channelList.add(vxmChannel);
        }

        return channelList;
    }

    /**
     * A missing package makes getApplicationInfo throw NameNotFoundException, which the catch
     * turns into false, as it does for any other failure.
     */
    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        if (pm == null || packageName == null || packageName.trim().isEmpty()) return false;
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            if (!info.enabled) return false;
            int enabledSetting = pm.getApplicationEnabledSetting(packageName);
            // DEFAULT and ENABLED pass; only the three disabled states fail.
            if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null when the package is missing; a null pm also throws inside the try and yields
     * null.
     */
    public static Drawable getAppIcon(PackageManager pm, String packageName) {
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationIcon(ai);
        } catch (Exception e) { return null; }
    }
}
