/*
 * Drives MainActivity's dialogs the way a remote user would and checks both the screen and what
 * AppPreferences stored. Each test installs apps through Device, starts the activity, and opens a
 * dialog by clicking or long-pressing a view. It then takes the newest dialog from ShadowDialog
 * and clicks inside it. The click and key helpers settle the main looper after every action, so
 * dismissals and posted updates land before the asserts. Tests that wait on loaded images or
 * rebuilt rows poll with Device.waitUntil.
 */
package com.taltavel.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Jobs 3, 4, 6, 8, 9, 10 and 11, and the update screens of job 12: the dialogs as the user drives them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Long-presses the card and waits out the guard against the opening key press (real time). */
    private static Dialog appOptions(MainActivity activity, int position) {
        Device.card(activity, position).performLongClick();
        pause(400);
        // The newest dialog is returned, so callers get the options dialog as long as the
        // long-press opened one.
        return ShadowDialog.getLatestDialog();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Dialog menu(MainActivity activity) {
        activity.findViewById(R.id.btn_top_settings).performClick();
        // The settings menu is whatever dialog the button opened last; several tests keep this
        // reference and click inside it again after its sub-dialogs close.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        // Settling after the click runs posted work, so a dialog opened or dismissed by the click
        // is already visible to ShadowDialog and isShowing.
        dialog.findViewById(id).performClick();
        Device.settle();
    }

    /** Presses a D-pad key with the view focused, through the activity as the remote's keys come. */
    private static void key(MainActivity activity, View view, int keyCode) {
        // Asserting focus first makes a failed focus fail the test here, instead of letting the
        // key go to some other view.
        assertTrue(view.requestFocus());
        // Both key down and key up are sent, so a handler that acts on either one sees the press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Device.settle();
    }

    @Test
    public void appOptionsRenameAndHide() {
        Device.install("com.example.player", "Player", true, false);
        Device.install("com.example.radio", "Radio", true, false);
        MainActivity activity = Device.start().get();
        AppPreferences prefs = new AppPreferences(context);

        Dialog options = appOptions(activity, 0);
        assertEquals("com.example.player", ((TextView) options.findViewById(R.id.dialog_app_pkg)).getText().toString());
        click(options, R.id.action_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_app_name)).setText("   ");
        click(rename, R.id.btn_save);
        assertFalse(rename.isShowing());
        assertEquals(Arrays.asList("Player", "Radio"), Device.appLabels(activity));

        click(appOptions(activity, 0), R.id.action_rename);
        rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_app_name)).setText("Cinema");
        click(rename, R.id.btn_save);
        assertEquals(Arrays.asList("Cinema", "Radio"), Device.appLabels(activity));
        // getCustomLabel takes the installed label as its default, so getting Cinema back shows
        // the saved value was used.
        assertEquals("Cinema", prefs.getCustomLabel("com.example.player", "Player"));

        // Hiding Radio at position 1 removes its card from the row at once and records the package
        // as hidden.
        click(appOptions(activity, 1), R.id.action_hide);
        assertEquals(Arrays.asList("Cinema"), Device.appLabels(activity));
        assertTrue(prefs.isHidden("com.example.radio"));
    }

    @Test
    public void appOptionsIgnoreTheKeyPressThatOpenedThem() {
        Device.install("com.example.player", "Player", true, false);
        MainActivity activity = Device.start().get();
        // No pause follows the long press, so the next click falls inside the guard that follows
        // the opening press.
        Device.card(activity, 0).performLongClick();
        Dialog options = ShadowDialog.getLatestDialog();

        // This click arrives within the guard, so it must change nothing: the dialog stays up and
        // no activity is started.
        options.findViewById(R.id.action_app_info).performClick();
        assertTrue(options.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        pause(400);
        click(options, R.id.action_app_info);
        // After the guard, app info opens the system details screen for this package through a
        // package: URI.
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.player", info.getDataString());
    }

    @Test
    public void appOptionsMoveTheCardAndSaveTheOrder() {
        Device.install("com.example.a", "A", true, false);
        Device.install("com.example.b", "B", true, false);
        Device.install("com.example.c", "C", true, false);
        MainActivity activity = Device.start().get();
        AppPreferences prefs = new AppPreferences(context);

        // Moving B at position 1 to the left swaps it with A, and the new order is saved as
        // package names.
        click(appOptions(activity, 1), R.id.action_move_left);
        assertEquals(Arrays.asList("B", "A", "C"), Device.appLabels(activity));
        assertEquals(Arrays.asList("com.example.b", "com.example.a", "com.example.c"), prefs.getAppOrder());
        // Moving left from position 0 leaves the order as it was.
        click(appOptions(activity, 0), R.id.action_move_left);
        assertEquals(Arrays.asList("B", "A", "C"), Device.appLabels(activity));

        // Move mode shows a badge on the card; from then on, D-pad keys move that card rather than
        // the focus.
        click(appOptions(activity, 0), R.id.action_move);
        assertEquals(View.VISIBLE, Device.card(activity, 0).findViewById(R.id.move_mode_badge).getVisibility());
        // Each key goes to the moving card at its current position. B goes from 0 to 1, giving
        // A,B,C, then from 1 to 2, giving A,C,B.
        key(activity, Device.card(activity, 0), KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, Device.card(activity, 1), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList("A", "C", "B"), Device.appLabels(activity));
        // Centre on the moved card ends move mode; the saved order then matches the row.
        key(activity, Device.card(activity, 2), KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, Device.card(activity, 2).findViewById(R.id.move_mode_badge).getVisibility());
        assertEquals(Arrays.asList("com.example.a", "com.example.c", "com.example.b"), prefs.getAppOrder());

        // The saved order outlives the activity.
        assertEquals(Arrays.asList("A", "C", "B"), Device.appLabels(Device.start().get()));
    }

    @Test
    public void appOptionsBannerStyleAndCustomUrl() {
        Device.install("com.example.player", "Player", true, false);
        MainActivity activity = Device.start().get();
        AppPreferences prefs = new AppPreferences(context);

        click(appOptions(activity, 0), R.id.action_change_icon);
        // Choosing a style stores its name but keeps the text label, and the card background
        // becomes that style's drawable.
        click(ShadowDialog.getLatestDialog(), R.id.style_ruby);
        assertEquals("ruby", prefs.getCustomStyle("com.example.player"));
        assertEquals(Arrays.asList("Player"), Device.appLabels(activity));
        assertEquals(R.drawable.banner_style_ruby, shadowOf(Device.card(activity, 0).findViewById(R.id.card_inner).getBackground()).getCreatedFromResId());

        click(appOptions(activity, 0), R.id.action_change_icon);
        // The custom URL choice opens a second text dialog that reuses edit_app_name; its title is
        // read as the first child of the field's parent.
        click(ShadowDialog.getLatestDialog(), R.id.style_custom_url);
        Dialog url = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.title_banner_url), ((TextView) ((ViewGroup) url.findViewById(R.id.edit_app_name).getParent()).getChildAt(0)).getText().toString());
        // The URL points at the TmdbServer image root, so the banner is fetched over HTTP from the
        // local server.
        String banner = System.getProperty("taltavel.tmdb.images") + "/t/p/w500/banner.png";
        ((EditText) url.findViewById(R.id.edit_app_name)).setText(banner);
        click(url, R.id.btn_save);
        assertEquals(banner, prefs.getCustomBannerUrl("com.example.player"));
        ImageView image = Device.card(activity, 0).findViewById(R.id.app_banner);
        // The image loads off the main thread, so the test polls until a drawable is set before
        // checking that the card reports a banner.
        Device.waitUntil(() -> image.getDrawable() != null);
        assertEquals(Arrays.asList("(banner)"), Device.appLabels(activity));
    }

    @Test
    public void settingsMenuUnhidesAppsTogglesAutoCleanAndOpensTvSettings() {
        Device.install("com.example.player", "Player", true, false);
        AppPreferences prefs = new AppPreferences(context);
        // The app is hidden before start, so the first row is empty and the menu lists the app
        // under hidden apps.
        prefs.setHidden("com.example.player", true);
        MainActivity activity = Device.start().get();
        assertEquals(Arrays.asList(), Device.appLabels(activity));

        Dialog menu = menu(activity);
        ViewGroup hidden = menu.findViewById(R.id.hidden_apps_container);
        assertEquals("Player", ((TextView) hidden.getChildAt(0).findViewById(R.id.hidden_app_name)).getText().toString());
        // One toggle turns auto clean off, so it starts on; the button text switches to the off
        // string while the menu stays open.
        click(menu, R.id.btn_toggle_auto_clean);
        assertFalse(prefs.isAutoCleanCacheEnabled());
        assertEquals(context.getString(R.string.btn_auto_clean_off), ((TextView) menu.findViewById(R.id.btn_toggle_auto_clean)).getText().toString());
        // The unhide button sits in a row of the menu, so it is clicked directly and the looper is
        // settled by hand.
        hidden.getChildAt(0).findViewById(R.id.btn_unhide_action).performClick();
        Device.settle();
        assertEquals(Arrays.asList("Player"), Device.appLabels(activity));
        assertFalse(prefs.isHidden("com.example.player"));

        click(menu(activity), R.id.btn_open_settings);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void columnsResizeTheAppCards() {
        Device.install("com.example.player", "Player", true, false);
        MainActivity activity = Device.start().get();
        float density = activity.getResources().getDisplayMetrics().density;

        click(menu(activity), R.id.btn_manage_icons);
        Dialog icons = ShadowDialog.getLatestDialog();
        // The columns option opens an AlertDialog list. Item 1 gives 5 columns, which sets the
        // card width to 163 dp and the row height to 124 dp, each multiplied by density and cast
        // to int.
        click(icons, R.id.btn_app_columns_option);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Device.settle();
        assertEquals(5, new AppPreferences(context).getAppColumns());
        assertEquals((int) (163 * density), Device.card(activity, 0).getLayoutParams().width);
        assertEquals((int) (124 * density), activity.findViewById(R.id.apps_recycler).getLayoutParams().height);
        // The manage-icons dialog stays open, and its button text is reformatted with the new
        // count.
        assertEquals(String.format(context.getString(R.string.btn_app_columns), 5), ((TextView) icons.findViewById(R.id.btn_app_columns_option)).getText().toString());

        click(icons, R.id.btn_app_columns_option);
        // Item 2 shrinks the cards to 137 dp wide and the row to 108 dp high.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Device.settle();
        assertEquals((int) (137 * density), Device.card(activity, 0).getLayoutParams().width);
        assertEquals((int) (108 * density), activity.findViewById(R.id.apps_recycler).getLayoutParams().height);
    }

    /** The trending row's programs, laid out, after the row has the given height in dp. */
    private static ViewGroup channelRow(MainActivity activity, int heightDp) {
        // Waits until the rows are rebuilt into exactly one row of the expected height, because
        // the trending row loads in the background and is rebuilt after a column change. At
        // density 2, 118 dp means a height of 236 px.
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup rows = activity.findViewById(R.id.channels_container);
        Device.waitUntil(() -> rows.getChildCount() == 1
                && rows.getChildAt(0).findViewById(R.id.row_programs_recycler).getLayoutParams().height == (int) (heightDp * density));
        return Device.channelRow(activity, 0);
    }

    @Test
    public void channelColumnsResizeTheRowsAndCards() {
        // Enabling the trending channel before start makes the only row come from the TmdbServer
        // data.
        new AppPreferences(context).setChannelEnabled("channel_tmdb_trending", true);
        MainActivity activity = Device.start().get();
        float density = activity.getResources().getDisplayMetrics().density;
        // At the starting setting the row is 102 dp high and shows 6 program cards.
        assertEquals(6, channelRow(activity, 102).getChildCount());

        click(menu(activity), R.id.btn_manage_icons);
        Dialog icons = ShadowDialog.getLatestDialog();
        click(icons, R.id.btn_channel_columns_option);
        // No settle follows the choice; channelRow's waitUntil idles the looper while the row is
        // rebuilt at 118 dp with 5 cards of 163 dp.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(5, new AppPreferences(context).getChannelColumns());
        ViewGroup row = channelRow(activity, 118);
        assertEquals(5, row.getChildCount());
        assertEquals((int) (163 * density), row.getChildAt(0).getLayoutParams().width);

        click(icons, R.id.btn_channel_columns_option);
        // Item 2 returns to 102 dp rows with 6 cards, each 137 dp wide.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        row = channelRow(activity, 102);
        assertEquals(6, row.getChildCount());
        assertEquals((int) (137 * density), row.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void builtinWallpaperIsKeptAcrossRestartAndLocalImageAndTmdbModeApply() throws Exception {
        ActivityController<MainActivity> controller = Device.start();
        MainActivity activity = controller.get();
        AppPreferences prefs = new AppPreferences(context);

        click(menu(activity), R.id.btn_change_wallpaper);
        click(ShadowDialog.getLatestDialog(), R.id.btn_wp_builtin);
        // The third built-in card stores a builtin: path and hides the hero area.
        click(ShadowDialog.getLatestDialog(), R.id.card_wp_3);
        assertEquals("builtin:hwallpaper003", prefs.getCustomWallpaperPath());
        assertEquals(View.GONE, activity.findViewById(R.id.hero_container).getVisibility());

        // Destroying the activity and starting a new one checks that the choice is read back from
        // preferences: the hero stays hidden, the left clock shows, and the picker marks card 3
        // active.
        controller.pause().stop().destroy();
        activity = Device.start().get();
        assertEquals(View.GONE, activity.findViewById(R.id.hero_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clock_container_left).getVisibility());
        click(menu(activity), R.id.btn_change_wallpaper);
        Dialog wallpaper = ShadowDialog.getLatestDialog();
        click(wallpaper, R.id.btn_wp_builtin);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.badge_active_3).getVisibility());
        // The built-in picker is closed so that the earlier wallpaper dialog, still referenced,
        // can be used for the local choice.
        ShadowDialog.getLatestDialog().dismiss();
        Device.settle();

        // A real PNG from the app's drawables is copied into the public Pictures folder, so the
        // local list has one image at index 0.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File image = new File(pictures, "beach.png");
        Files.copy(Paths.get("src/main/res/drawable/hwallpaper005.png"), image.toPath());
        click(wallpaper, R.id.btn_wp_local);
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.images_list_container);
        list.getChildAt(0).performClick();
        Device.settle();
        assertEquals(image.getAbsolutePath(), prefs.getCustomWallpaperPath());
        assertEquals("Applied beach.png", ShadowToast.getTextOfLatestToast());

        click(menu(activity), R.id.btn_change_wallpaper);
        // TMDB mode clears the stored path and brings back the centre clock.
        click(ShadowDialog.getLatestDialog(), R.id.btn_wp_tmdb);
        assertEquals("", prefs.getCustomWallpaperPath());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clock_text).getVisibility());
    }

    @Test
    public void languageIsStoredAndTheActivityRecreatedInIt() {
        ActivityController<MainActivity> controller = Device.start();
        MainActivity activity = controller.get();

        Dialog menu = menu(activity);
        click(menu, R.id.btn_language_settings);
        ViewGroup languages = ShadowDialog.getLatestDialog().findViewById(R.id.languages_list_container);
        // The list has 20 entries; picking one closes the settings menu as well as the list.
        assertEquals(20, languages.getChildCount());
        languages.getChildAt(7).performClick(); // Français
        Device.settle();
        assertFalse(menu.isShowing());
        assertTrue(shadowOf(menu).hasBeenDismissed());

        assertEquals("fr", new AppPreferences(context).getLanguage());
        // The controller now holds the activity recreated in the new language, a different
        // instance from before.
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        // The date text is filled after a tick and is compared with the French format, with its
        // first letter in upper case.
        Device.advance(100);
        String date = new SimpleDateFormat(context.getString(R.string.screensaver_date_format), Locale.FRENCH).format(new Date());
        assertEquals(Character.toUpperCase(date.charAt(0)) + date.substring(1),
                ((TextView) recreated.findViewById(R.id.date_text_left)).getText().toString());
    }

    @Test
    public void screensaverShowsAfterTheChosenIdleTimeAndAKeyHidesIt() {
        MainActivity activity = Device.start().get();
        View overlay = activity.findViewById(R.id.screensaver_overlay);

        click(menu(activity), R.id.btn_screensaver_settings);
        // With a one-minute timeout, the overlay is still hidden at 59 s and shown by 61 s on the
        // looper clock.
        click(ShadowDialog.getLatestDialog(), R.id.btn_timeout_1);
        assertEquals(1, new AppPreferences(context).getScreensaverTimeoutMinutes());
        Device.advance(59_000);
        assertEquals(View.GONE, overlay.getVisibility());
        Device.advance(2_000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(((TextView) activity.findViewById(R.id.screensaver_date)).getText().toString().isEmpty());

        // Any key hides the screensaver; the overlay must be gone within 400 ms of looper time.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        Device.advance(400);
        assertEquals(View.GONE, overlay.getVisibility());

        click(menu(activity), R.id.btn_screensaver_settings);
        // Off means no screensaver appears even after 20 minutes.
        click(ShadowDialog.getLatestDialog(), R.id.btn_timeout_off);
        Device.advance(20 * 60_000);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    private static void powerOff(MainActivity activity) {
        // Opens the power dialog from the menu and picks power off, which asks the app to turn the
        // screen off.
        click(menu(activity), R.id.btn_restart_tv);
        click(ShadowDialog.getLatestDialog(), R.id.btn_power_off);
    }

    @Test
    public void screenOffLocksThroughTheServiceElseDeviceAdminElseToasts() {
        MainActivity activity = Device.start().get();
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

        // With neither the service nor a device admin, the app shows a toast pointing to the
        // remote's power key, and nothing locks.
        powerOff(activity);
        assertEquals(context.getString(R.string.toast_press_power_remote), ShadowToast.getTextOfLatestToast());
        assertFalse(keyguard.isKeyguardLocked());

        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Making AdminReceiver an active admin lets the second attempt lock the keyguard.
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, AdminReceiver.class));
        powerOff(activity);
        assertTrue(keyguard.isKeyguardLocked());

        // setupService creates the service; calling onServiceConnected by hand sets the static
        // instance that turnOffScreen reads.
        TaltavelAccessibilityService service = Robolectric.setupService(TaltavelAccessibilityService.class);
        service.onServiceConnected();
        powerOff(activity);
        // The service path must be taken, recording exactly one lock-screen global action.
        assertEquals(Arrays.asList(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
                shadowOf(service).getGlobalActionsPerformed());
        // onDestroy clears the static instance, so the connected service does not carry into later
        // tests in the same JVM.
        service.onDestroy();
    }

    @Test
    public void restartStartsTheFirstPowerIntentThatResolves() {
        // Only the shutdown action gets a handling activity, and checkActivities makes starting
        // any intent that does not resolve fail, so the restart button has to reach this intent.
        Device.handle("android.intent.action.ACTION_REQUEST_SHUTDOWN");
        MainActivity activity = Device.start().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        Dialog menu = menu(activity);
        click(menu, R.id.btn_restart_tv);
        click(ShadowDialog.getLatestDialog(), R.id.btn_power_restart);
        // Choosing restart closes the settings menu as well.
        assertFalse(menu.isShowing());
        assertTrue(shadowOf(menu).hasBeenDismissed());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", started.getAction());
        assertTrue(started.getBooleanExtra("android.intent.extra.KEY_CONFIRM", false));
    }

    @Test
    public void updateAndDownloadDialogsShowTheirWords() {
        MainActivity activity = Device.start().get();
        // The APK URL names none.apk as a file URI under DOWNLOADS; the offered version is newer
        // than the one the dialog reports as installed.
        UpdateManager.UpdateInfo info = new UpdateManager.UpdateInfo("1.5.0", Device.DOWNLOADS.toUri() + "none.apk", "none.apk");

        // The null third argument is accepted, and the message names both the offered version and
        // the installed 1.4.0.
        UpdateManager.showUpdateDialog(activity, info, null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.5.0 is available (you have 1.4.0).", ((TextView) update.findViewById(R.id.tv_update_msg)).getText().toString());
        assertEquals(context.getString(R.string.btn_update_now), ((TextView) update.findViewById(R.id.btn_update_now)).getText().toString());

        // While the download runs, the install button stays hidden; cancel closes the progress
        // dialog.
        UpdateManager.startDownload(activity, info);
        Dialog download = ShadowDialog.getLatestDialog();
        assertEquals("Downloading version 1.5.0…", ((TextView) download.findViewById(R.id.tv_download_msg)).getText().toString());
        assertEquals(View.GONE, download.findViewById(R.id.btn_download_install).getVisibility());
        click(download, R.id.btn_download_cancel);
        assertFalse(download.isShowing());
    }
}
