/*
 * Starts the real MainActivity once on a simulated device and reports what its home screen shows,
 * rather than asserting anything. It installs apps, puts a newer release into Device.DOWNLOADS and
 * fills the TvProvider stub with one channel. After start it waits for the hero and the update
 * dialog, keeps the dialog's texts and dismisses it, then switches on every row in the
 * manage-channels dialog. It then prints the clock, date, hero, apps, channel rows and update
 * texts, and draws the window into target/home-screen.png. Each step waits on the result of the
 * one before, so the order of steps matters.
 */
package com.taltavel.tv;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.TvProvider;

/**
 * The start: runs the real MainActivity under Robolectric on a 1920x1080 screen, with the stand-ins
 * up and a few apps installed, prints what the home screen shows and writes target/home-screen.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class Start {

    @Test
    public void run() throws Exception {
        // The device: installed apps, a newer release on the downloads site, and the TV provider
        // with one app's channel and its preview programs.
        Device.install("com.android.vending", "Play Store", true, true);
        Device.install("com.example.tvplayer", "TV Player", true, false);
        Device.install("com.example.notes", "Notes", false, false);
        Device.install("com.example.radio", "Radio", true, false);
        // 1.5.0 is newer than the app's version, so the periodic check at start opens the update
        // dialog awaited below.
        Files.write(Device.DOWNLOADS.resolve("README.md"), "Latest: TaltavelTV-1.5.0.apk\n".getBytes(StandardCharsets.UTF_8));
        Files.write(Device.DOWNLOADS.resolve("TaltavelTV-1.5.0.apk"), new byte[64 * 1024]);
        // Registers the TvProvider stub under the "android.media.tv" authority, so the app's TV
        // provider queries reach it.
        Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
        // The channel id is the last path segment of the URI that the insert returns.
        long channel = Long.parseLong(Device.insert("channel", "package_name", "com.example.tvplayer",
                "display_name", "Live now", "type", "TYPE_PREVIEW").getLastPathSegment());
        for (String title : new String[]{"Morning News", "Football Final", "Nature Hour"}) {
            Device.insert("preview_program", "channel_id", channel, "title", title,
                    "poster_art_uri", System.getProperty("taltavel.tmdb.images") + "/t/p/w500/" + title.replace(' ', '_') + ".png",
                    "intent_uri", "package:com.example.tvplayer", "package_name", "com.example.tvplayer");
        }

        MainActivity activity = Device.start().get();
        TextView title = activity.findViewById(R.id.movie_title);
        View logo = activity.findViewById(R.id.movie_logo);
        // The hero shows either a title text or a logo, so either one means it is ready.
        Device.waitUntil(() -> title.getText().length() > 0 || logo.getVisibility() == View.VISIBLE);
        // The periodic update check finds the newer release.
        Device.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        // The texts are collected before dismiss, and empty ones are dropped so the printout keeps
        // only the message and buttons.
        List<String> updateTexts = Device.texts(update.getWindow().getDecorView());
        updateTexts.removeIf(String::isEmpty);
        update.dismiss();

        // The user switches every channel row on in "Manage channels".
        activity.findViewById(R.id.btn_top_settings).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.btn_manage_channels).performClick();
        Dialog channels = ShadowDialog.getLatestDialog();
        ViewGroup list = channels.findViewById(R.id.channels_list_container);
        // Each click flips one toggle, switching every row on.
        for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).performClick();
        channels.findViewById(R.id.btn_channels_close).performClick();
        menu.dismiss();
        ViewGroup rows = activity.findViewById(R.id.channels_container);
        // Each switched-on entry becomes one row, so the row count must reach the toggle count.
        Device.waitUntil(() -> rows.getChildCount() == list.getChildCount());
        Device.advance(1000);
        // Moves the clock one more second on and settles before the screen is read.
        Device.settle();

        System.out.println("Clock:    " + ((TextView) activity.findViewById(R.id.clock_text)).getText());
        System.out.println("Date:     " + ((TextView) activity.findViewById(R.id.date_text_left)).getText());
        // When the logo is showing, the current movie's title is printed in parentheses instead of
        // the title view's text.
        System.out.println("Hero:     " + (logo.getVisibility() == View.VISIBLE
                ? "(logo of " + activity.getTmdbService().getCurrentMovie().title + ")" : title.getText().toString().replace('\n', ' '))
                + " | " + ((TextView) activity.findViewById(R.id.movie_genre_subtitle)).getText()
                + " | " + ((TextView) activity.findViewById(R.id.badge_cert)).getText()
                + " " + ((TextView) activity.findViewById(R.id.movie_meta_info)).getText());
        System.out.println("Apps:     " + Device.appLabels(activity));
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Channel:  " + String.join(", ", Device.programs(activity, i)));
        }
        System.out.println("Update:   " + updateTexts);

        View screen = activity.getWindow().getDecorView();
        // 960 × 540 dp at xhdpi, twice the base density, is 1920 × 1080 px, the size the window is
        // laid out and drawn at.
        Device.layOut(screen, 1920, 1080);
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect; the target folder must already
            // exist, or the stream fails to open.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:   target/home-screen.png");
    }
}
