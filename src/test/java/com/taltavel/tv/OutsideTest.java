package com.taltavel.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import stubs.TvProvider;

/** Jobs 5, 7, 12 and 15 with the stand-ins up: the movie hero, channel rows and updates. */
@RunWith(RobolectricTestRunner.class)
public class OutsideTest {

    /**
     * The Robolectric application, shared by AppPreferences, the package manager and the content
     * resolver in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static TextView text(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Genre names of the TMDB data in one language. */
    private static Set<String> genres(String lang) throws Exception {
        // Reads stubs/tmdb.json relative to the working directory; its "genres" object maps each
        // id to an object of names per language code, and getString throws if a genre lacks the
        // asked language.
        JSONObject genres = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/tmdb.json")), StandardCharsets.UTF_8)).getJSONObject("genres");
        Set<String> names = new HashSet<>();
        JSONArray ids = genres.names();
        for (int i = 0; i < ids.length(); i++) names.add(genres.getJSONObject(ids.getString(i)).getString(lang));
        return names;
    }

    /** Waits until the hero shows this movie. */
    private static void waitForHero(MainActivity activity, MovieItem movie) {
        // Each poll moves the clock 100 ms on before looking, so scheduled hero updates can run
        // between checks.
        Device.waitUntil(() -> {
            Device.advance(100);
            // Only the genre line and the meta line are compared; the meta line is "• year •
            // runtime", e.g. year "2024" and runtime "1h 30min" give "• 2024 • 1h 30min".
            return movie.genre.equals(text(activity, R.id.movie_genre_subtitle).getText().toString())
                    && text(activity, R.id.movie_meta_info).getText().toString().equals("• " + movie.year + " • " + movie.runtime);
        });
    }

    @Test
    public void heroShowsTrendingMoviesCachesThemPerLanguageAndRotates() throws Exception {
        // The controller is kept so this activity can be paused, stopped and destroyed later,
        // before the cache is checked from a new one.
        ActivityController<MainActivity> controller = Device.start();
        MainActivity activity = controller.get();
        // The cache must hold movies before index 0 is read, since get(0) on an empty list throws.
        Device.waitUntil(() -> activity.getTmdbService().hasMovies());
        MovieItem first = activity.getTmdbService().getAllCachedMovies().get(0);
        waitForHero(activity, first);
        // The subtitle joins genres with " • "; every piece must be an English genre name from the
        // data file.
        for (String genre : first.genre.split(" • ")) assertTrue(genres("en").contains(genre));
        assertEquals(first.certification, text(activity, R.id.badge_cert).getText().toString());
        assertEquals("IMDb " + first.rating, text(activity, R.id.badge_imdb).getText().toString());
        assertTrue(first.logoUrl.startsWith(System.getProperty("taltavel.tmdb.images") + "/t/p/w500/logo"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.movie_logo).getVisibility());

        // Rotation: a click on the clock shows the next movie.
        activity.findViewById(R.id.clock_text).performClick();
        // The next movie shown is the one at index 1, so cache order is the rotation order.
        waitForHero(activity, activity.getTmdbService().getAllCachedMovies().get(1));

        // The cache outlives the activity: the new one shows the current movie at once.
        controller.pause().stop().destroy();
        MainActivity again = Device.start().get();
        // There is no wait here: the new activity must already have the cached movies and show the
        // current one at once.
        MovieItem current = again.getTmdbService().getCurrentMovie();
        assertEquals(first.title, again.getTmdbService().getAllCachedMovies().get(0).title);
        assertEquals(current.genre, text(again, R.id.movie_genre_subtitle).getText().toString());

        // Another language fetches that language.
        new AppPreferences(context).setLanguage("vi");
        MainActivity vietnamese = Device.start().get();
        Device.waitUntil(() -> vietnamese.getTmdbService().hasMovies());
        MovieItem movie = vietnamese.getTmdbService().getCurrentMovie();
        for (String genre : movie.genre.split(" • ")) assertTrue(genres("vi").contains(genre));
        waitForHero(vietnamese, movie);
    }

    @Test
    public void aFetchForTheLanguageLeftBehindIsNeitherShownNorCachedUnderTheNewOne() throws Exception {
        // Settles first so background work left from earlier activities can't change the language
        // or the cache during this test.
        Device.settle();
        new AppPreferences(context).setLanguage("en");
        TmdbService service = new TmdbService(context);
        // The fetch runs on the service's executor, read below by reflection since the field is
        // private.
        service.fetchNextBatchSilently();
        // Once the fetch thread runs the next task, the fetch has read the language and handed its page on.
        Field executor = TmdbService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(service)).submit(() -> {}).get();
        // The language changes while the "en" result is still on its way.
        new AppPreferences(context).setLanguage("vi");
        Device.settle();
        assertFalse(service.hasMovies());
        // A fresh service reads whatever was cached, so false here shows the "en" page was not
        // stored under "vi" either.
        assertFalse(new TmdbService(context).hasMovies());
    }

    /** The first program title of each channel row. */
    private static List<String> rows(MainActivity activity) {
        ViewGroup container = activity.findViewById(R.id.channels_container);
        List<String> out = new ArrayList<>();
        // Takes the first title of each row, so a row with no programs would make get(0) throw.
        for (int i = 0; i < container.getChildCount(); i++) out.add(Device.programs(activity, i).get(0));
        return out;
    }

    private static View program(MainActivity activity, int row, int index) {
        // Index counts the row's card views from 0.
        return Device.channelRow(activity, row).getChildAt(index);
    }

    @Test
    public void channelRowsComeFromTmdbTheProviderAndWatchNextAndCanBeSwitchedOff() {
        // The VXM package makes the VXM row appear as the fifth toggle and row; the TV Player
        // package owns the provider channel below.
        Device.install("com.example.tvplayer", "TV Player", true, false);
        Device.install("com.vxm.voiceassist.googletv", "VXM", true, false);
        // Registers the TvProvider stub under the "android.media.tv" authority, so the app's TV
        // provider queries reach it.
        Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
        // The insert returns the new row's URI, whose last path segment is the channel id the
        // programs point to.
        long channel = Long.parseLong(Device.insert("channel", "package_name", "com.example.tvplayer", "display_name", "Live", "type", "TYPE_PREVIEW").getLastPathSegment());
        Device.insert("preview_program", "channel_id", channel, "title", "Morning News", "package_name", "com.example.tvplayer",
                "intent_uri", "intent:#Intent;action=com.example.PLAY;package=com.example.tvplayer;S.id=7;end");
        // This program's intent is aimed at this app's MainActivity, which is refused further
        // down.
        Device.insert("preview_program", "channel_id", channel, "title", "Loop", "package_name", "com.example.tvplayer",
                "intent_uri", "intent:#Intent;component=com.taltavel.tv/.MainActivity;end");
        Device.insert("watch_next_program", "title", "Episode 4", "package_name", "com.example.tvplayer", "intent_uri", "package:com.example.tvplayer");
        MainActivity activity = Device.start().get();
        Device.waitUntil(() -> activity.getTmdbService().hasMovies());
        List<MovieItem> movies = activity.getTmdbService().getAllCachedMovies();

        activity.findViewById(R.id.btn_top_settings).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.btn_manage_channels).performClick();
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.channels_list_container);
        // Five toggles: Watch Next, two TMDB rows, the provider channel and the VXM row.
        assertEquals(5, list.getChildCount());
        // Each click flips one toggle, and the first then reads "ON", so every row is switched on.
        for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).performClick();
        assertEquals("ON", ((TextView) list.getChildAt(0).findViewById(R.id.channel_toggle_badge)).getText().toString());
        Device.waitUntil(() -> rows(activity).size() == 5);
        // The VXM fallback row's cards are logos, without titles.
        assertEquals(List.of("Episode 4", movies.get(0).title, movies.get(6).title, "Morning News", ""), rows(activity));
        assertEquals(6, Device.programs(activity, 1).size());

        // A tmdb:movie program shows that movie in the hero.
        program(activity, 1, 2).performClick();
        waitForHero(activity, movies.get(2));

        // An intent-URI program starts its intent; one aimed at this app is refused and the
        // program's package opens instead.
        program(activity, 3, 0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.PLAY", play.getAction());
        // "S.id=7" in the intent URI is a string extra, so the started intent carries "7" under
        // "id".
        assertEquals("7", play.getStringExtra("id"));
        program(activity, 3, 1).performClick();
        Intent instead = shadowOf(activity).getNextStartedActivity();
        // The refused intent is replaced by one for the program's own package,
        // com.example.tvplayer.
        assertEquals("com.example.tvplayer", instead.getComponent().getPackageName());

        ImageView logo = program(activity, 4, 0).findViewById(R.id.program_poster);
        // The click waits until the logo card's image has loaded.
        Device.waitUntil(() -> logo.getDrawable() != null);
        program(activity, 4, 0).performClick();
        Intent vxm = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.vxm.voiceassist.PlayerActivity", vxm.getComponent().getClassName());
        // The VXM card starts the player activity with the channel name passed as "extra_name".
        assertEquals("VTV1 HD", vxm.getStringExtra("extra_name"));

        // A provider insert reloads the rows (job 15).
        Device.insert("preview_program", "channel_id", channel, "title", "Late Show", "package_name", "com.example.tvplayer", "intent_uri", "");
        // The clock is moved 2.6 s on before polling for the new title, so the reload is not
        // expected to happen at once.
        Device.advance(2600);
        Device.waitUntil(() -> Device.programs(activity, 3).contains("Late Show"));

        // Switching the Watch Next row off removes it.
        list.getChildAt(0).performClick();
        assertEquals("OFF", ((TextView) list.getChildAt(0).findViewById(R.id.channel_toggle_badge)).getText().toString());
        Device.waitUntil(() -> rows(activity).size() == 4);
        // With Watch Next gone, the first TMDB row moves up to index 0.
        assertEquals(movies.get(0).title, rows(activity).get(0));
    }

    private static void write(String name, String text) throws Exception {
        Files.write(Device.DOWNLOADS.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static Dialog checkNow(MainActivity activity) {
        activity.findViewById(R.id.btn_top_settings).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu is returned so callers can tell the dialog that opens next apart from it.
        menu.findViewById(R.id.btn_check_update).performClick();
        return menu;
    }

    @Test
    public void updatesAreFoundDownloadedAndHandedToTheInstaller() throws Exception {
        write("README.md", "# Downloads\n- [TaltavelTV-1.5.0.apk](TaltavelTV-1.5.0.apk)\n");
        // The APK is 300 × 1024 = 307200 zero bytes, the size checked after the download.
        Files.write(Device.DOWNLOADS.resolve("TaltavelTV-1.5.0.apk"), new byte[300 * 1024]);
        MainActivity activity = Device.start().get();

        // The periodic check at start finds the release.
        Device.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_skip_version) != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.5.0 is available (you have 1.4.0).", ((TextView) update.findViewById(R.id.tv_update_msg)).getText().toString());
        update.findViewById(R.id.btn_skip_version).performClick();
        // Skipping stores "1.5.0" as the skipped version.
        assertEquals("1.5.0", new AppPreferences(context).getSkippedVersion());

        // A manual check still offers it; without the install permission the permission dialog shows.
        Dialog menu = checkNow(activity);
        // Even though 1.5.0 was skipped, the manual check opens a new dialog, different from the
        // menu.
        Device.waitUntil(() -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.btn_update_now).performClick();
        Dialog permission = ShadowDialog.getLatestDialog();
        assertNotNull(permission.findViewById(R.id.btn_permission_grant));
        permission.findViewById(R.id.btn_permission_grant).performClick();
        // Granting from the permission dialog opens the system screen for installs from unknown
        // sources.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the permission granted, the same update dialog's button now starts the download.
        update.findViewById(R.id.btn_update_now).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        View install = download.findViewById(R.id.btn_download_install);
        // The install button appears only once the download is done, and the bar then reads 100.
        Device.waitUntil(() -> install.getVisibility() == View.VISIBLE);
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.pb_download)).getProgress());
        install.performClick();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.taltavel.tv.fileprovider", installer.getData().getAuthority());
        assertTrue(installer.getData().getPath().endsWith("/TaltavelTV-1.5.0.apk"));
        // Reading the content URI back gives all 307200 bytes, so the whole file was saved and
        // shared.
        assertEquals(300 * 1024, context.getContentResolver().openInputStream(installer.getData()).readAllBytes().length);
    }

    @Test
    public void manualCheckToastsTheLatestVersionOrTheFailure() throws Exception {
        MainActivity activity = Device.start().get();
        // A README naming only 1.4.0, the installed version, gives the up-to-date toast.
        write("README.md", "TaltavelTV-1.4.0.apk\n");
        checkNow(activity);
        Device.waitUntil(() -> "You have the latest version (v1.4.0)".equals(ShadowToast.getTextOfLatestToast()));

        Files.delete(Device.DOWNLOADS.resolve("README.md"));
        checkNow(activity);
        Device.waitUntil(() -> context.getString(R.string.toast_update_check_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void readmeGivesTheHighestReleaseOfEitherCase() throws Exception {
        // The lowercase "taltavelTV" name is still matched, and 1.10.0 beats 1.4.2 by number;
        // "TaltavelTV-2.apk" is not counted as a release, as the second half shows.
        write("README.md", "old: taltavelTV-1.4.2.apk\nnew: TaltavelTV-1.10.0.apk\nTaltavelTV-2.apk\n");
        UpdateManager.UpdateInfo[] found = new UpdateManager.UpdateInfo[1];
        // Each callback stores into a one-element array, because the lambda can't assign a local
        // variable.
        UpdateManager.checkUpdateAsync(context, (info, hasUpdate, error) -> found[0] = info);
        Device.waitUntil(() -> found[0] != null);
        assertEquals("1.10.0", found[0].version);
        // The download URL is the taltavel.downloads property followed by the file name.
        assertEquals(System.getProperty("taltavel.downloads") + "TaltavelTV-1.10.0.apk", found[0].downloadUrl);

        write("README.md", "TaltavelTV-2.apk\n");
        String[] error = new String[1];
        UpdateManager.checkUpdateAsync(context, (info, hasUpdate, e) -> error[0] = e);
        Device.waitUntil(() -> error[0] != null);
        // A README naming only "TaltavelTV-2.apk" gives no release, and the callback gets this
        // error text.
        assertEquals("No release found in README", error[0]);
    }

    @After
    public void emptyDownloads() throws Exception {
        // Empties the folder after every test so no test's README or APK reaches the next.
        for (java.io.File file : Device.DOWNLOADS.toFile().listFiles()) file.delete();
    }
}
