/*
 * Sets up the device side of the Robolectric tests. A static block starts a TmdbServer and a
 * FileServer and publishes their URLs as system properties. Helpers add and remove apps and
 * activities in Robolectric's shadow package manager, start MainActivity and drive the main
 * looper, and read values back out of laid-out views. Tests call start first, then settle, advance
 * or waitUntil after each action so that posted and background work lands before they read views.
 * The readers channelRow, programs, appLabels and card lay the view out themselves, so they can be
 * called at any point.
 */
package com.taltavel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.FileServer;
import stubs.TmdbServer;

/**
 * The device's part in tests and the run: installed apps, the outside stand-ins, waiting for the
 * app's background work.
 */
public final class Device {

    /** The folder the downloads stand-in serves. */
    public static final Path DOWNLOADS;

    static {
        try {
            // One pair of stand-ins for the whole JVM: the app reads their addresses once.
            if (System.getProperty("taltavel.downloads") == null) {
                // The guard key taltavel.downloads is set last, so if creating a server or the
                // folder throws, the guard stays unset and the next load of this class tries
                // again.
                Path folder = Files.createTempDirectory("downloads");
                TmdbServer tmdb = new TmdbServer(Paths.get("stubs/tmdb.json"));
                FileServer files = new FileServer(folder);
                System.setProperty("taltavel.downloads.folder", folder.toString());
                // The API URL gets a /3 path suffix while the image URL is the server root, so
                // both are served by the same TmdbServer.
                System.setProperty("taltavel.tmdb.api", tmdb.url() + "/3");
                System.setProperty("taltavel.tmdb.images", tmdb.url());
                System.setProperty("taltavel.downloads", files.url());
            }
            // Read back from the property rather than from the local folder, so a later load of
            // the class that skipped the block still points at the folder the first FileServer
            // serves.
            DOWNLOADS = Paths.get(System.getProperty("taltavel.downloads.folder"));
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so the IO or server failure is
            // wrapped; the class then fails to load and every test using it errors.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Device() {}

    /** Installs an app with one launcher activity, leanback or phone, with a banner if asked. */
    public static void install(String pkg, String label, boolean leanback, boolean banner) {
        // The activity class depends on the flag: com.example.player with leanback true becomes
        // com.example.player.TvActivity. uninstall relies on these two suffixes.
        ComponentName component = new ComponentName(pkg, pkg + (leanback ? ".TvActivity" : ".MainActivity"));
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        app.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        // The package is registered first and the activity second; the returned ActivityInfo is
        // then given the label and application, so lookups through the activity report them.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ActivityInfo activity = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        if (banner) {
            activity.banner = 0x7f010001; // a resource id of the other app, resolved to its drawable below
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addDrawableResolution(pkg, activity.banner, new ColorDrawable(Color.rgb(0, 120, 200)));
        }
        // MAIN plus LEANBACK_LAUNCHER or LAUNCHER is what launcher queries match, so this filter
        // is what lets the app be found as a launchable app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(leanback ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Removes an app that install added. */
    public static void uninstall(String pkg) {
        // Both activity names are removed because install picked one from the leanback flag, and
        // the caller passes only the package.
        for (String activity : new String[]{".TvActivity", ".MainActivity"}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(new ComponentName(pkg, pkg + activity));
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(pkg);
    }

    /** Inserts a row of column and value pairs into a TV provider table. */
    public static Uri insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Long) values.put((String) pairs[i], (Long) pairs[i + 1]);
            else values.put((String) pairs[i], (String) pairs[i + 1]);
        }
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://android.media.tv/" + table), values);
    }

    /** Makes an activity answer the given action, so that starting it succeeds. */
    public static void handle(String action) {
        // The class name is built from the action with dots turned into underscores:
        // android.settings.INPUT_SETTINGS gives
        // com.example.settings.android_settings_INPUT_SETTINGS. Calling again with the same action
        // reuses that component.
        ComponentName component = new ComponentName("com.example.settings", "com.example.settings." + action.replace('.', '_'));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is needed because implicit intents passed to startActivity only match
        // filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts MainActivity as the home screen, with the permissions it asks for granted. */
    public static ActivityController<MainActivity> start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, "android.permission.READ_TV_LISTINGS");
        // setup drives the activity through create, start, resume and becoming visible; settle
        // then runs what those callbacks posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the main looper's due work, and lays the views out. */
    public static void settle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's clock run on by the given time, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while the app's threads work; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is measured on the real clock, not the looper's, because the work being
        // waited for runs on other threads.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Idling before each check delivers results that background threads posted to the main
            // looper since the last round.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            try {
                // A short real sleep gives the app's threads time to run between polls; the
                // condition itself is evaluated on the test thread.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Measures and lays the view out at the given size, so a row binds all its cards. */
    public static void layOut(View view, int width, int height) {
        // EXACTLY specs force the given pixel size, so a RecyclerView 4000 px wide creates and
        // binds every item that fits in that width, not just the few a small default size would
        // allow.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The programs list of the given channel row, laid out. */
    public static RecyclerView channelRow(MainActivity activity, int row) {
        RecyclerView programs = ((ViewGroup) activity.findViewById(R.id.channels_container)).getChildAt(row)
                .findViewById(R.id.row_programs_recycler);
        layOut(programs, 4000, 400);
        return programs;
    }

    /** The program titles of the given channel row. */
    public static List<String> programs(MainActivity activity, int row) {
        RecyclerView programs = channelRow(activity, row);
        List<String> titles = new ArrayList<>();
        // Only children the RecyclerView has laid out are read, so programs beyond the 4000 px
        // width are missing from the list.
        for (int i = 0; i < programs.getChildCount(); i++) {
            titles.add(((TextView) programs.getChildAt(i).findViewById(R.id.program_title)).getText().toString());
        }
        return titles;
    }

    /** What each card of the app row shows, in order: its label, or "(banner)". */
    public static List<String> appLabels(MainActivity activity) {
        RecyclerView row = activity.findViewById(R.id.apps_recycler);
        layOut(row, 4000, 400);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < row.getAdapter().getItemCount(); i++) {
            // A null holder means that position was not laid out; it yields a null entry, so the
            // list still has one entry per adapter item.
            RecyclerView.ViewHolder holder = row.findViewHolderForAdapterPosition(i);
            if (holder == null || holder.itemView.findViewById(R.id.app_banner).getVisibility() == View.VISIBLE) {
                labels.add(holder == null ? null : "(banner)");
            } else {
                labels.add(((TextView) holder.itemView.findViewById(R.id.app_fallback_label)).getText().toString());
            }
        }
        return labels;
    }

    /** The app card at the given position. */
    public static View card(MainActivity activity, int position) {
        // Called for its layout side effect, so the holder exists; a position that is still not
        // bound makes the next line throw NullPointerException.
        appLabels(activity);
        RecyclerView row = activity.findViewById(R.id.apps_recycler);
        return row.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts inside a view, depth first. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A TextView is added before its children are visited, and Buttons and EditTexts are
        // TextViews, so their labels and contents appear too.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
