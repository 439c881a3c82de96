/*
 * Starts MainActivity as the home screen and checks what it shows and does. This covers the clock
 * and date, the app row built from installed launcher apps, the top bar buttons, killing
 * background apps on back and home, the network icon, package removal, and restoring preferences
 * from a backup file. Each test prepares Device and AppPreferences before start, because the
 * activity reads them while it is created. removeBackup deletes the backup file after every test.
 */
package com.taltavel.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Jobs 1, 2, 13, 14, 15 and 16: the home screen as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void homeScreenShowsClockAndDate() {
        MainActivity activity = Device.start().get();
        // One 100 ms tick lets the clock and date be filled. Both are compared with formats built
        // from the same patterns in the default locale, with the date's first letter in upper
        // case.
        Device.advance(100);
        Date now = new Date();
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now),
                ((TextView) activity.findViewById(R.id.clock_text)).getText().toString());
        String date = new SimpleDateFormat(activity.getString(R.string.screensaver_date_format), Locale.getDefault()).format(now);
        assertEquals(Character.toUpperCase(date.charAt(0)) + date.substring(1),
                ((TextView) activity.findViewById(R.id.date_text_left)).getText().toString());
    }

    @Test
    public void appRowListsLeanbackAndLauncherAppsInOrderAndLaunchesThem() {
        Device.install("com.zeta.tv", "Zeta", true, false);
        Device.install("com.alpha.phone", "alpha", false, false);
        Device.install("com.android.vending", "Store", true, false);
        Device.install("com.chophim.tv", "Films", false, true);
        // Hidden is marked hidden, so the row lists four of the five installed apps.
        Device.install("com.hidden.app", "Hidden", true, false);
        new AppPreferences(context).setHidden("com.hidden.app", true);
        MainActivity activity = Device.start().get();

        // The expected order puts the banner card first and Store second, then alpha before Zeta,
        // mixing leanback and phone launcher apps.
        assertEquals(Arrays.asList("(banner)", "Store", "alpha", "Zeta"), Device.appLabels(activity));

        // Clicking the Store card launches it through its leanback intent.
        Device.card(activity, 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", started.getComponent().getPackageName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));

        // From here, starting an intent that no activity answers fails, so clicking the
        // uninstalled Zeta must end in the Cannot open Zeta toast instead of a start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Device.uninstall("com.zeta.tv");
        Device.card(activity, 3).performClick();
        assertEquals("Cannot open Zeta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hdmiButtonFallsBackThroughItsIntentsAndLongPressOpensSound() {
        // Only these two actions resolve; under checkActivities, the HDMI click must end on the
        // input settings action.
        Device.handle("android.settings.INPUT_SETTINGS");
        Device.handle(Settings.ACTION_SOUND_SETTINGS);
        MainActivity activity = Device.start().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        activity.findViewById(R.id.btn_top_hdmi).performClick();
        assertEquals("android.settings.INPUT_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.btn_top_hdmi).performLongClick();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backKillsUserAppsButNotProtectedOnes() {
        Device.install("com.example.player", "Player", true, false);
        Device.install("com.google.android.gms", "Services", false, false);
        MainActivity activity = Device.start().get();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Back starts the cleanup on another thread, so the test waits until the shadow records
        // the player's package as passed to killBackgroundProcesses.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Device.advance(100);
        Device.waitUntil(() -> "com.example.player".equals(shadowOf(am).getBackgroundPackage()));

        // With only the protected app left, nothing more is killed.
        Device.uninstall("com.example.player");
        // The channels view is forced visible so that its hiding shows when the reload queued
        // behind the cleanup has run. The recorded package must still be the player, so the
        // remaining package was not killed.
        View channels = activity.findViewById(R.id.channels_container);
        channels.setVisibility(View.VISIBLE);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Device.advance(100);
        activity.reloadChannels(); // runs on the cleaning thread after the cleanup
        Device.waitUntil(() -> channels.getVisibility() == View.GONE);
        assertEquals("com.example.player", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void homeCleansOnlyWithAutoCleanOn() {
        Device.install("com.example.player", "Player", true, false);
        // Auto clean is off before start, so a HOME intent kills nothing even after 3 s of looper
        // time; turning it on makes the next HOME intent kill the player.
        new AppPreferences(context).setAutoCleanCacheEnabled(false);
        ActivityController<MainActivity> controller = Device.start();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

        controller.newIntent(home);
        Device.advance(3000);
        assertNull(shadowOf(am).getBackgroundPackage());

        new AppPreferences(context).setAutoCleanCacheEnabled(true);
        controller.newIntent(home);
        Device.advance(300);
        Device.waitUntil(() -> "com.example.player".equals(shadowOf(am).getBackgroundPackage()));
    }

    @Test
    public void wifiButtonOpensWifiSettingsAndTheIconFollowsTheNetwork() {
        MainActivity activity = Device.start().get();
        ImageView icon = activity.findViewById(R.id.iv_top_wifi);
        assertEquals(R.drawable.ic_top_wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wired = ShadowNetworkCapabilities.newInstance();
        shadowOf(wired).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(wired).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // After the capabilities are set, each registered callback is called by hand, so the
        // activity learns of the wired network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wired);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), wired);
        }
        Device.settle();
        assertEquals(R.drawable.ic_top_ethernet, shadowOf(icon.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.btn_top_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void packageRemovalReloadsTheRowAndSwitchesItsChannelsOff() {
        Device.install("com.example.player", "Player", true, false);
        Device.install("com.example.news", "News", true, false);
        AppPreferences prefs = new AppPreferences(context);
        // Channel keys take the form channel_<package>#<number>; both are enabled before start.
        prefs.setChannelEnabled("channel_com.example.player#5", true);
        prefs.setChannelEnabled("channel_com.example.news#6", true);
        MainActivity activity = Device.start().get();
        assertEquals(Arrays.asList("News", "Player"), Device.appLabels(activity));

        Device.uninstall("com.example.player");
        // The broadcast carries the removed package in a package: URI, so only that app's card and
        // channel go, while News keeps its channel.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.player")));
        Device.settle();

        assertEquals(Arrays.asList("News"), Device.appLabels(activity));
        assertFalse(prefs.isChannelEnabled("channel_com.example.player#5"));
        assertTrue(prefs.isChannelEnabled("channel_com.example.news#6"));
    }

    @Test
    public void backupFileRestoresPreferencesOnFirstStart() throws Exception {
        // The backup sits at a fixed path and is written before start, so the first start restores
        // the custom label and the auto clean flag from it.
        File backup = new File("/sdcard/Download/taltavel_tv_prefs.xml");
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"custom_label_com.example.player\">Cinema</string>\n"
                + "    <boolean name=\"auto_clean_cache\" value=\"false\" />\n</map>\n").getBytes(StandardCharsets.UTF_8));
        Device.install("com.example.player", "Player", true, false);

        MainActivity activity = Device.start().get();

        assertEquals(Arrays.asList("Cinema"), Device.appLabels(activity));
        assertFalse(new AppPreferences(activity).isAutoCleanCacheEnabled());
    }

    @After
    public void removeBackup() {
        // Deleting the file after each test keeps the restore in
        // backupFileRestoresPreferencesOnFirstStart from reaching the tests that follow.
        new File("/sdcard/Download/taltavel_tv_prefs.xml").delete();
    }
}
