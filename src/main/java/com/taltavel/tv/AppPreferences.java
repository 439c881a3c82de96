/*
 * Persists launcher settings in one private SharedPreferences file. Per-app labels, styles, banner
 * URLs and hidden flags are keyed by a prefix plus the package name; the app order and the enabled
 * channel keys are stored as one value each. Global values include wallpaper state, screensaver
 * timeout, column counts, language, last focused app and update-check data. Setters write with
 * apply and getters supply their own defaults, so an unset key reads as a normal value. On
 * construction an empty store is first seeded from a backup XML file of string and boolean
 * entries.
 */
package com.taltavel.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppPreferences {

    private static final String PREF_NAME = "taltavel_tv_prefs";

    private final SharedPreferences prefs;

    // App Order Key
    private static final String KEY_ORDER = "app_order";

    // Custom Label Prefix
    private static final String KEY_CUSTOM_LABEL_PREFIX = "custom_label_";

    // Custom Style Prefix
    private static final String KEY_CUSTOM_STYLE_PREFIX = "custom_style_";

    // Custom Banner URL Prefix
    private static final String KEY_CUSTOM_BANNER_URL_PREFIX = "custom_banner_url_";

    // Hide Status Prefix
    private static final String KEY_HIDDEN_PREFIX = "hidden_";

    // Wallpaper time and state
    private static final String KEY_LAST_WALLPAPER_CHANGE = "last_wallpaper_change";
    private static final String KEY_CUSTOM_WALLPAPER = "custom_wallpaper_path";

    // Screensaver time Key
    private static final String KEY_SCREENSAVER_TIMEOUT = "screensaver_timeout_minutes";

    // App & Channel Column Preferences
    private static final String KEY_APP_COLUMNS = "app_columns_count";
    private static final String KEY_CHANNEL_COLUMNS = "channel_columns_count";
    private static final String PREF_ENABLED_CHANNELS = "enabled_channels_set";

    private static final String KEY_AUTO_CLEAN_CACHE = "auto_clean_cache";

    private static final String KEY_LANGUAGE = "app_language";
    private static final String KEY_LAST_FOCUSED_APP = "last_focused_app_pkg";
    private static final String KEY_SKIPPED_VERSION = "skipped_update_version";
    private static final String KEY_LAST_UPDATE_CHECK = "last_update_check_time";
    private static final String KEY_LATEST_DETECTED_VERSION = "latest_detected_version";

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Restore string and boolean entries from a backup XML file when no preferences are stored yet
        File backupFile = new File("/sdcard/Download/taltavel_tv_prefs.xml");
        // Restore runs only when the store holds no keys at all, so once anything has been written
        // (including the language default stored by getLanguage) the backup is never read again.
        if (prefs.getAll().isEmpty() && backupFile.exists()) {
            // Parsing is line based: each entry must open and close on one line. Int, long and
            // string-set entries are skipped, so column counts, timestamps, the screensaver
            // timeout and enabled channels are not restored. Any exception jumps past apply, so a
            // failed read leaves the store empty rather than half filled.
            try (BufferedReader reader = new BufferedReader(new FileReader(backupFile))) {
                SharedPreferences.Editor editor = prefs.edit();
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("<string name=\"")) {
                        // For a line like <string name="k">v</string> the first quote follows
                        // name=, so the key is k and the value is the text between the next > and
                        // </string>.
                        int nameStart = line.indexOf("\"") + 1;
                        int nameEnd = line.indexOf("\"", nameStart);
                        String key = line.substring(nameStart, nameEnd);
                        int valStart = line.indexOf(">", nameEnd) + 1;
                        int valEnd = line.indexOf("</string>", valStart);
                        // An empty element or a self-closing tag leaves valEnd not above valStart,
                        // so that key is dropped.
                        if (valStart > 0 && valEnd > valStart) {
                            // The backup is XML, so its escaped characters are read back.
                            String val = line.substring(valStart, valEnd).replace("&lt;", "<").replace("&gt;", ">")
                                    .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
                            editor.putString(key, val);
                        }
                    } else if (line.startsWith("<boolean name=\"")) {
                        int nameStart = line.indexOf("\"") + 1;
                        int nameEnd = line.indexOf("\"", nameStart);
                        String key = line.substring(nameStart, nameEnd);
                        // Any boolean line without value="true" is stored as false.
                        boolean val = line.contains("value=\"true\"");
                        editor.putBoolean(key, val);
                    }
                }
                editor.apply();
            } catch (Exception ignored) {}
        }
    }

    // Save app order as a comma separated list of packages
    public void saveAppOrder(List<String> packageOrder) {
        // Joins with commas and no trailing separator, so [a, b, c] becomes "a,b,c"; an empty list
        // stores "", which getAppOrder reads back as an empty list.
        String joined = "";
        for (int i = 0; i < packageOrder.size(); i++) {
            joined += packageOrder.get(i);
            if (i < packageOrder.size() - 1) {
                joined += ",";
            }
        }
        prefs.edit().putString(KEY_ORDER, joined).apply();
    }

    // Get saved package order
    public List<String> getAppOrder() {
        String orderStr = prefs.getString(KEY_ORDER, "");
        // A blank or whitespace-only value counts as no saved order.
        if (orderStr == null || orderStr.trim().isEmpty()) {
            return new ArrayList<>();
        }
        // split drops trailing empty strings but keeps inner ones, so "a,,b" yields [a, "", b].
        // Copying into an ArrayList lets callers add or remove entries, which the fixed-size
        // Arrays.asList list would not allow.
        return new ArrayList<>(Arrays.asList(orderStr.split(",")));
    }

    // Set custom label for an app
    public void setCustomLabel(String packageName, String customLabel) {
        prefs.edit().putString(KEY_CUSTOM_LABEL_PREFIX + packageName, customLabel).apply();
    }

    // Get custom label for an app
    public String getCustomLabel(String packageName, String defaultLabel) {
        // Returns defaultLabel when no custom label was ever stored for this package.
        return prefs.getString(KEY_CUSTOM_LABEL_PREFIX + packageName, defaultLabel);
    }

    // Set custom style for an app banner
    public void setCustomStyle(String packageName, String style) {
        prefs.edit().putString(KEY_CUSTOM_STYLE_PREFIX + packageName, style).apply();
    }

    // Get custom style for a banner
    public String getCustomStyle(String packageName) {
        // Matches the "default" AppInfo starts with, so an app with no stored style looks the same
        // either way.
        return prefs.getString(KEY_CUSTOM_STYLE_PREFIX + packageName, "default");
    }

    // Set custom banner URL for an app
    public void setCustomBannerUrl(String packageName, String url) {
        prefs.edit().putString(KEY_CUSTOM_BANNER_URL_PREFIX + packageName, url).apply();
    }

    // Get custom banner URL for an app
    public String getCustomBannerUrl(String packageName) {
        return prefs.getString(KEY_CUSTOM_BANNER_URL_PREFIX + packageName, "");
    }

    // Hide/Unhide an application
    public void setHidden(String packageName, boolean hidden) {
        // Unhiding stores false rather than removing the key; getHiddenPackages lists only true
        // values, so such entries are left out.
        prefs.edit().putBoolean(KEY_HIDDEN_PREFIX + packageName, hidden).apply();
    }

    // Check if an application is hidden
    public boolean isHidden(String packageName) {
        return prefs.getBoolean(KEY_HIDDEN_PREFIX + packageName, false);
    }

    // Get list of all hidden packages
    public List<String> getHiddenPackages() {
        List<String> hiddenList = new ArrayList<>();
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // The package is recovered by stripping the prefix, so hidden_com.x gives com.x;
            // non-Boolean values under the prefix are ignored.
            if (entry.getKey().startsWith(KEY_HIDDEN_PREFIX)) {
                Object value = entry.getValue();
                if (value instanceof Boolean && (Boolean) value) {
                    hiddenList.add(entry.getKey().substring(KEY_HIDDEN_PREFIX.length()));
                }
            }
        }
        return hiddenList;
    }

    // Wallpaper persistence: saving last change timestamp
    public void setLastWallpaperChangeTime(long timestamp) {
        prefs.edit().putLong(KEY_LAST_WALLPAPER_CHANGE, timestamp).apply();
    }

    public long getLastWallpaperChangeTime() {
        // 0 means no change has been recorded yet.
        return prefs.getLong(KEY_LAST_WALLPAPER_CHANGE, 0L);
    }

    // Custom wallpaper path
    public void setCustomWallpaperPath(String path) {
        prefs.edit().putString(KEY_CUSTOM_WALLPAPER, path).apply();
    }

    public String getCustomWallpaperPath() {
        return prefs.getString(KEY_CUSTOM_WALLPAPER, "");
    }

    // Set custom screensaver timeout in minutes
    public void setScreensaverTimeoutMinutes(int minutes) {
        // The value is stored as given, with no range check.
        prefs.edit().putInt(KEY_SCREENSAVER_TIMEOUT, minutes).apply();
    }

    // Get custom screensaver timeout in minutes (default 5)
    public int getScreensaverTimeoutMinutes() {
        return prefs.getInt(KEY_SCREENSAVER_TIMEOUT, 5);
    }

    // App columns count (default 4)
    public int getAppColumns() {
        return prefs.getInt(KEY_APP_COLUMNS, 4);
    }

    public void setAppColumns(int columns) {
        prefs.edit().putInt(KEY_APP_COLUMNS, columns).apply();
    }

    // Channel columns count (default 6)
    public int getChannelColumns() {
        return prefs.getInt(KEY_CHANNEL_COLUMNS, 6);
    }

    public void setChannelColumns(int columns) {
        prefs.edit().putInt(KEY_CHANNEL_COLUMNS, columns).apply();
    }

    // Get enabled channel keys
    public Set<String> getEnabledChannelKeys() {
        // Returns an empty set when nothing was stored; callers that change the result copy it
        // first, as the methods below do.
        return prefs.getStringSet(PREF_ENABLED_CHANNELS, new HashSet<>());
    }

    // Toggle channel enabled status
    public void setChannelEnabled(String channelKey, boolean enabled) {
        // A new HashSet is written back instead of editing the set returned by SharedPreferences
        // in place.
        Set<String> enabledChannels = new HashSet<>(getEnabledChannelKeys());
        // Adding a key already present or removing an absent one leaves the set unchanged but
        // still writes it.
        if (enabled) {
            enabledChannels.add(channelKey);
        } else {
            enabledChannels.remove(channelKey);
        }
        prefs.edit().putStringSet(PREF_ENABLED_CHANNELS, enabledChannels).apply();
    }

    // Check if channel is enabled
    public boolean isChannelEnabled(String channelKey) {
        return getEnabledChannelKeys().contains(channelKey);
    }

    // Disable all channels associated with an application package
    public void disableChannelsForPackage(String packageName) {
        // Nothing is removed for a null or empty package.
        if (packageName == null || packageName.isEmpty()) return;
        Set<String> enabledChannels = new HashSet<>(getEnabledChannelKeys());
        boolean changed = false;
        // For package com.a the prefix channel_com.a removes channel_com.a, channel_com.a#2 and
        // channel_com.a_x but keeps channel_com.ab, since only an exact match or a # or _ right
        // after the package counts.
        String prefix = "channel_" + packageName;
        // Iterates over a copy so keys can be removed from enabledChannels inside the loop without
        // a ConcurrentModificationException.
        for (String key : new HashSet<>(enabledChannels)) {
            if (key.equals(prefix) || key.startsWith(prefix + "#") || key.startsWith(prefix + "_")) {
                enabledChannels.remove(key);
                changed = true;
            }
        }
        // Writes only when a key was removed, so a package with no enabled channels causes no
        // write.
        if (changed) {
            prefs.edit().putStringSet(PREF_ENABLED_CHANNELS, enabledChannels).apply();
        }
    }

    // Whether automatic cache cleaning is enabled (default true)
    public boolean isAutoCleanCacheEnabled() {
        return prefs.getBoolean(KEY_AUTO_CLEAN_CACHE, true);
    }

    public void setAutoCleanCacheEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_CLEAN_CACHE, enabled).apply();
    }

    // Support language customization
    public String getLanguage() {
        // The first call stores the code from LanguageManager.getDefaultLanguageCode, so later
        // calls return that saved code. This write also makes the store non-empty, so the backup
        // restore in the constructor no longer runs.
        if (!prefs.contains(KEY_LANGUAGE)) {
            // Store the default language on first access
            String lang = LanguageManager.getDefaultLanguageCode();
            prefs.edit().putString(KEY_LANGUAGE, lang).apply();
            return lang;
        }
        return prefs.getString(KEY_LANGUAGE, "en");
    }

    public void setLanguage(String languageCode) {
        prefs.edit().putString(KEY_LANGUAGE, languageCode).apply();
    }

    // Remember the last focused application package
    public String getLastFocusedAppPackage() {
        return prefs.getString(KEY_LAST_FOCUSED_APP, "");
    }

    public void setLastFocusedAppPackage(String packageOrLabel) {
        // Null is stored as "", so the getter returns "" both when nothing was saved and after
        // clearing.
        prefs.edit().putString(KEY_LAST_FOCUSED_APP, packageOrLabel == null ? "" : packageOrLabel).apply();
    }

    public String getSkippedVersion() {
        return prefs.getString(KEY_SKIPPED_VERSION, "");
    }

    public void setSkippedVersion(String version) {
        // Null is stored as "", so getSkippedVersion never returns null for a value set here.
        prefs.edit().putString(KEY_SKIPPED_VERSION, version == null ? "" : version).apply();
    }

    public long getLastUpdateCheckTime() {
        // 0 until the first check time is recorded.
        return prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L);
    }

    public void setLastUpdateCheckTime(long timestamp) {
        prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, timestamp).apply();
    }

    public String getLatestDetectedVersion() {
        return prefs.getString(KEY_LATEST_DETECTED_VERSION, "");
    }

    public void setLatestDetectedVersion(String version) {
        // Null is stored as "", the same value returned when nothing was ever detected.
        prefs.edit().putString(KEY_LATEST_DETECTED_VERSION, version == null ? "" : version).apply();
    }
}
