/*
 * Checks the helper rules the home screen leans on: version ordering in UpdateManager, which apps
 * ChannelManager counts as installed, channel keys and per-package disabling in AppPreferences,
 * language mapping in LanguageManager and TmdbService, and the MovieItem JSON round trip.
 */
package com.taltavel.tv;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The rules the jobs rest on, where a slip would go unseen on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void versionsCompareByNumberPart() {
        // Parts compare as numbers, so 10 beats 9.
        assertTrue(UpdateManager.compareVersions("1.10.0", "1.9.9") > 0);
        // A leading "v" is dropped and missing parts count as zero, so "v1.4" equals "1.4.0".
        assertEquals(0, UpdateManager.compareVersions("v1.4", "1.4.0"));
        assertTrue(UpdateManager.compareVersions("1.4.0", "1.4.1-beta") < 0);
        // Null ranks below any version.
        assertTrue(UpdateManager.compareVersions(null, "0.0.1") < 0);
    }

    @Test
    public void disabledAppsCountAsNotInstalledAndLoseOnlyTheirOwnChannels() {
        Device.install("com.example.app", "App", true, false);
        PackageManager pm = context.getPackageManager();
        assertTrue(ChannelManager.isPackageInstalled(pm, "com.example.app"));
        pm.setApplicationEnabledSetting("com.example.app", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        // An app disabled by the user counts as not installed, and so does a blank package name.
        assertFalse(ChannelManager.isPackageInstalled(pm, "com.example.app"));
        assertFalse(ChannelManager.isPackageInstalled(pm, " "));

        // The key is "channel_" + package + "#" + id, and a null display name becomes "Channel".
        ChannelManager.ChannelItem channel = new ChannelManager.ChannelItem(3, "com.example.app", null, null, "", "TYPE_PREVIEW");
        assertEquals("channel_com.example.app#3", channel.getUniqueKey());
        assertEquals("Channel", channel.displayName);
        AppPreferences prefs = new AppPreferences(context);
        for (String key : new String[]{channel.getUniqueKey(), "channel_com.example.app_news", "channel_com.example.apple#1", "channel_watch_next"}) {
            prefs.setChannelEnabled(key, true);
        }
        prefs.disableChannelsForPackage("com.example.app");
        // Only this package's keys go: "com.example.apple#1" stays even though it begins with the
        // same text.
        assertEquals(java.util.Set.of("channel_com.example.apple#1", "channel_watch_next"), prefs.getEnabledChannelKeys());
    }

    @Test
    public void languageCodesMapToLocalesAndTmdbTags() {
        // "zh-rTW" is the resource form of Traditional Chinese, "in" gets country ID, and an
        // unknown code falls back to the "vi" item.
        assertEquals(Locale.TRADITIONAL_CHINESE, LanguageManager.getLocaleFromCode("zh-rTW"));
        assertEquals("ID", LanguageManager.getLocaleFromCode("in").getCountry());
        assertEquals("vi", LanguageManager.getLanguageItem("xx").code);
        assertEquals("id-ID", TmdbService.getTmdbLanguageTag("in"));
        assertEquals("zh-TW", TmdbService.getTmdbLanguageTag("zh-rTW"));
        // An unknown code gives "en-US", and the logo language keeps only the language part.
        assertEquals("en-US", TmdbService.getTmdbLanguageTag("eo"));
        assertEquals("zh", TmdbService.getTmdbLogoLanguage("zh-rTW"));
    }

    @Test
    public void cachedMoviesKeepTheirFieldsButNoSvgLogo() throws Exception {
        MovieItem movie = new MovieItem("T", "2024", "Drama", "1h 30min", "7.5", "A, B", "D", "O", "http://b/x.png", "http://l/LOGO.SVG", "PG", "🍅 80%");
        MovieItem back = MovieItem.fromJson(new JSONObject(movie.toJson().toString()));
        assertEquals("1h 30min", back.runtime);
        assertEquals("🍅 80%", back.rtScore);
        // A logo ending ".SVG", in any case, is dropped on the round trip, and so is the string
        // "null".
        assertNull(back.logoUrl);
        assertNull(MovieItem.fromJson(new JSONObject("{\"logoUrl\":\"null\"}")).logoUrl);
    }
}
