/*
 * Runs the launcher home screen: a row of installed apps, rows of channel programs, a hero area
 * showing a movie backdrop with title or logo and badges from TmdbService (or a user-chosen
 * wallpaper instead), a clock, three top buttons and an idle screensaver. Timed UI work goes
 * through one main-thread Handler that posts the clock tick, wallpaper rotation, screensaver idle
 * and tick, channel reload and cache-clean runnables, and the lifecycle callbacks remove them
 * again. Channel loading and background-process cleaning run on one worker thread and post their
 * results back through the same handler. The stored custom wallpaper path decides the mode: a
 * "builtin:" value or an existing file turns off movie display and rotation. While the activity is
 * stopped, package and channel change events only set refresh flags, and onResume acts on them.
 */
package com.taltavel.tv;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "TaltavelTV";

    /**
     * Values kept in lastFocusArea; restoreLastFocus uses them to decide which view gets focus
     * back on resume, and FOCUS_AREA_APPS (or a top button that is not visible) falls through to
     * the app row.
     */
    public static final int FOCUS_AREA_APPS = 0;
    public static final int FOCUS_AREA_TOP_HDMI = 1;
    public static final int FOCUS_AREA_TOP_WIFI = 2;
    public static final int FOCUS_AREA_TOP_SETTINGS = 3;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. Used as the normal delay between rotations and as the base
     * from which checkAndScheduleWallpaperRotation subtracts the time already elapsed since the
     * last change.
     */
    private static final long WALLPAPER_ROTATION_INTERVAL = 30 * 60 * 1000L;

    private ImageView wallpaperImage;
    private FrameLayout wallpaperContainer;
    private View scrimHorizontal;
    private View heroContainer;
    private ImageView movieLogo;
    private TextView movieTitle;
    private TextView movieOverview;
    private TextView badgeRt;
    private TextView badgeImdb;
    private TextView badgeCert;
    private TextView movieGenreSubtitle;
    private TextView movieMetaInfo;
    private TextView clockText;
    private View topBarSeparator;
    private View clockContainerLeft;
    private TextView clockTextLeft, dateTextLeft;
    private RecyclerView appsRecycler;
    private LinearLayout channelsContainer;
    private NestedScrollView bottomScrollContainer;
    private View screensaverOverlay;
    private View screensaverClockContainer;
    private TextView screensaverClock;
    private TextView screensaverDate;

    private View btnTopHdmi;
    private View btnTopWifi;
    private View btnTopSettings;
    private ImageView ivTopHdmi;
    private ImageView ivTopWifi;
    private ImageView ivTopSettings;

    /**
     * Kept so unregisterNetworkCallback can detach this same instance in onDestroy; a non-null
     * value also stops registerNetworkCallback from registering a second one.
     */
    private android.net.ConnectivityManager.NetworkCallback networkCallback;

    private TmdbService tmdbService;
    private AppAdapter appAdapter;
    private AppPreferences appPreferences;
    /**
     * Main-looper handler shared by every timer runnable in this class and by results coming back
     * from the worker thread; onDestroy clears all of its messages in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Owned by this activity and handed to AppAdapter; loadInstalledApps replaces its contents in
     * place and notifies the adapter, so the adapter keeps referring to this same list object.
     */
    private final List<AppInfo> appList = new ArrayList<>();

    /**
     * Where focus was last: a top button, or the app row together with its adapter position and
     * package. restoreAppFocus prefers the package over the position, because positions shift when
     * the list is re-sorted or apps come and go.
     */
    private int lastFocusArea = FOCUS_AREA_APPS;
    private int lastFocusedAppPosition = 0;
    private String lastFocusedAppPackage = null;

    /**
     * Strings built from the last data actually rendered; a later load with an equal signature is
     * skipped so the rows are not rebuilt and focus and scroll are kept. The empty start value
     * never equals a channel signature, since those always end with "cols:" and a number.
     */
    private String lastChannelsSignature = "";
    private String lastInstalledAppsSignature = "";

    /**
     * 24-hour "HH:mm" format shared by the clock tick and the screensaver. SimpleDateFormat keeps
     * internal state and is not thread-safe; both users run on the main thread.
     */
    private final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Built lazily from the localized date pattern on the first tick; onLanguageChanged sets it
     * back to null so the next tick rebuilds it.
     */
    private SimpleDateFormat cachedDateFormat;

    /**
     * Self-rescheduling every 10 seconds, so a new minute shows within 10 seconds at most.
     * onResume posts it, and onPause and onStop remove the pending post, which ends the chain.
     */
    private final Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            Date now = new Date();
            String currentTime = clockFormat.format(now);
            if (clockText != null) {
                clockText.setText(currentTime);
            }
            if (clockTextLeft != null) {
                clockTextLeft.setText(currentTime);
            }
            if (dateTextLeft != null) {
                try {
                    if (cachedDateFormat == null) {
                        String pattern = getString(R.string.screensaver_date_format);
                        cachedDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                    }
                    String currentDate = cachedDateFormat.format(now);
                    // Only the first character is upper-cased; a pattern whose output starts with
                    // a lowercase word, for example "monday", becomes "Monday", and the rest is
                    // left as the locale formats it.
                    if (currentDate.length() > 1) {
                        currentDate = Character.toUpperCase(currentDate.charAt(0)) + currentDate.substring(1);
                    }
                    dateTextLeft.setText(currentDate);
                } catch (Exception ignored) {}
            }
            handler.postDelayed(this, 10000);
        }
    };

    /**
     * Kept as a field so every removeCallbacks call matches the exact instance that was posted;
     * separate method references would be different objects and would not be removed.
     */
    private final Runnable wallpaperRotateRunnable = this::rotateWallpaper;

    /**
     * Repeats every 30 seconds only while the overlay is visible: once the overlay is gone it
     * simply stops reposting. hideScreensaver also removes any post already pending.
     */
    private final Runnable screensaverTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (screensaverOverlay != null && screensaverOverlay.getVisibility() == View.VISIBLE) {
                updateScreensaverTime();
                moveScreensaverClockSmoothly();
                handler.postDelayed(this, 30000);
            }
        }
    };

    /**
     * Posted by resetScreensaverIdleTimer; every key, touch and user interaction removes and
     * reposts it, so it only fires after a full idle period with no input.
     */
    private final Runnable screensaverIdleRunnable = this::showScreensaver;

    /**
     * wasInBackground is set in onStop and cleared in onResume. While it is true, package and
     * channel change events only set the two refresh flags, and onResume consumes each flag once.
     */
    private boolean wasInBackground = false;
    private boolean appsNeedRefresh = false;
    private boolean channelsNeedRefresh = false;

    /**
     * Non-null means a movie backdrop is already on screen, which sends displayMovie down its
     * cross-fade path; applyCustomWallpaper and switchToTmdbMode reset it so the next movie is
     * shown directly.
     */
    private MovieItem currentlyDisplayedMovie = null;

    /**
     * One shared instance so bursts of change events collapse into a single reload: each event
     * removes the pending post before posting a new delayed one.
     */
    private final Runnable channelReloadRunnable = this::reloadChannels;
    private BroadcastReceiver packageReceiver;
    private ContentObserver channelContentObserver;
    /**
     * One worker thread shared by channel loading and process cleaning, so those tasks run one at
     * a time in the order submitted. onDestroy shuts it down, and both users check isShutdown
     * before submitting.
     */
    private final ExecutorService cleanExecutor = Executors.newSingleThreadExecutor();

    /**
     * Reads the global setting that destroys activities as soon as they leave the foreground and,
     * if it is on, tries to set it back to 0. A failed write is logged as a warning; a failed read
     * is ignored. Called from onCreate and again on every onResume.
     */
    private void checkAlwaysFinishActivities() {
        try {
            int alwaysFinishActivities = Settings.Global.getInt(getContentResolver(),
                    Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
            if (alwaysFinishActivities != 0) {
                Log.w(TAG, "always_finish_activities is ENABLED in system! Attempting to disable...");
                try {
                    Settings.Global.putInt(getContentResolver(),
                            Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
                } catch (Exception e) {
                    Log.w(TAG, "Could not disable always_finish_activities: " + e.getMessage());
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs before onCreate, so appPreferences is not set yet; a separate AppPreferences on the raw
     * base context reads the saved language, and the wrapped context makes all resources of this
     * activity resolve in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        AppPreferences prefs = new AppPreferences(newBase);
        String lang = prefs.getLanguage();
        super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done before the layout is inflated and repeated in onResume.
        checkAlwaysFinishActivities();
        setContentView(R.layout.activity_main);

        appPreferences = new AppPreferences(this);

        // MemoryCategory.LOW gives Glide a smaller memory budget than its default; a failure here
        // only leaves the default in place.
        try {
            Glide.get(this).setMemoryCategory(MemoryCategory.LOW);
        } catch (Exception ignored) {}

        wallpaperContainer = findViewById(R.id.wallpaper_container);
        wallpaperImage = findViewById(R.id.wallpaper_image);
        scrimHorizontal = findViewById(R.id.scrim_horizontal);

        movieLogo = findViewById(R.id.movie_logo);
        movieTitle = findViewById(R.id.movie_title);
        movieGenreSubtitle = findViewById(R.id.movie_genre_subtitle);
        movieOverview = findViewById(R.id.movie_overview);
        badgeRt = findViewById(R.id.badge_rt);
        badgeImdb = findViewById(R.id.badge_imdb);
        badgeCert = findViewById(R.id.badge_cert);
        movieMetaInfo = findViewById(R.id.movie_meta_info);
        clockText = findViewById(R.id.clock_text);

        topBarSeparator = findViewById(R.id.top_bar_separator);
        clockContainerLeft = findViewById(R.id.clock_container_left);
        clockTextLeft = findViewById(R.id.clock_text_left);
        dateTextLeft = findViewById(R.id.date_text_left);

        btnTopHdmi = findViewById(R.id.btn_top_hdmi);
        ivTopHdmi = findViewById(R.id.iv_top_hdmi);
        btnTopWifi = findViewById(R.id.btn_top_wifi);
        ivTopWifi = findViewById(R.id.iv_top_wifi);
        btnTopSettings = findViewById(R.id.btn_top_settings);
        ivTopSettings = findViewById(R.id.iv_top_settings);

        setupTopIconButton(btnTopHdmi, ivTopHdmi);
        setupTopIconButton(btnTopWifi, ivTopWifi);
        setupTopIconButton(btnTopSettings, ivTopSettings);

        // Each top button stores its focus area before launching anything, so that
        // restoreLastFocus in onResume puts focus back on the same button when the user returns.
        if (btnTopHdmi != null) {
            btnTopHdmi.setOnClickListener(v -> {
                lastFocusArea = FOCUS_AREA_TOP_HDMI;
                openHdmiInputSelector();
            });
            btnTopHdmi.setOnLongClickListener(v -> {
                lastFocusArea = FOCUS_AREA_TOP_HDMI;
                openAudioOutputSettings();
                return true;
            });
        }
        if (btnTopWifi != null) {
            btnTopWifi.setOnClickListener(v -> {
                lastFocusArea = FOCUS_AREA_TOP_WIFI;
                openWifiSettings();
            });
        }
        if (btnTopSettings != null) {
            // 🛡️ Đảm bảo sự kiện click mở menu quản lý ứng dụng Taltavel
            btnTopSettings.setOnClickListener(v -> {
                lastFocusArea = FOCUS_AREA_TOP_SETTINGS;
                openSettingsMenu();
            });
            // A long press skips the in-app manage dialog and opens system settings directly;
            // returning true consumes the event so no click follows it.
            btnTopSettings.setOnLongClickListener(v -> {
                lastFocusArea = FOCUS_AREA_TOP_SETTINGS;
                openSystemSettingsDirectly();
                return true;
            });
        }

        registerNetworkCallback();

        // The callback is always enabled, so Back never reaches the default handling: it hides a
        // visible screensaver, or otherwise schedules a cache clean after 100ms with showToast
        // true, which also bypasses the auto-clean preference.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (screensaverOverlay != null && screensaverOverlay.getVisibility() == View.VISIBLE) {
                    hideScreensaver();
                } else {
                    scheduleCacheCleanup(100, true);
                }
            }
        });

        heroContainer = findViewById(R.id.hero_container);
        appsRecycler = findViewById(R.id.apps_recycler);
        channelsContainer = findViewById(R.id.channels_container);
        bottomScrollContainer = findViewById(R.id.bottom_scroll_container);

        // The vertical container gets no overscroll glow, scrollbars or fading edges.
        if (bottomScrollContainer != null) {
            bottomScrollContainer.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
            bottomScrollContainer.setVerticalScrollBarEnabled(false);
            bottomScrollContainer.setHorizontalScrollBarEnabled(false);
            bottomScrollContainer.setFadingEdgeLength(0);
        }

        screensaverOverlay = findViewById(R.id.screensaver_overlay);
        screensaverClockContainer = findViewById(R.id.screensaver_clock_container);
        screensaverClock = findViewById(R.id.screensaver_clock);
        screensaverDate = findViewById(R.id.screensaver_date);

        if (screensaverOverlay != null) {
            screensaverOverlay.setOnClickListener(v -> hideScreensaver());
        }

        // Tapping the clock, the left clock block or the hero area advances to the next movie;
        // these views are made unfocusable below, so D-pad navigation moves past them.
        clockText.setOnClickListener(v -> rotateWallpaper());
        heroContainer.setOnClickListener(v -> rotateWallpaper());

        if (clockContainerLeft != null) {
            clockContainerLeft.setOnClickListener(v -> rotateWallpaper());
            clockContainerLeft.setFocusable(false);
            clockContainerLeft.setFocusableInTouchMode(false);
        }

        clockText.setFocusable(false);
        clockText.setFocusableInTouchMode(false);
        heroContainer.setFocusable(false);
        heroContainer.setFocusableInTouchMode(false);

        // Collects only permissions not yet granted: media images on API 33 and above, external
        // storage read below it, storage write on API 28 and below, and the TV listings permission
        // named by string. All go out in one request with code 101, which
        // onRequestPermissionsResult handles.
        List<String> permissionsToRequest = new ArrayList<>();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_TV_LISTINGS") != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add("android.permission.READ_TV_LISTINGS");
        }

        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), 101);
        }

        // Order matters here: the recycler and adapter must exist before loadInstalledApps
        // notifies the adapter, and tmdbService is created before reloadChannels passes it to
        // ChannelManager. Observers are registered before triggerChannelSync, so changes written
        // in response to the broadcast are seen.
        setupRecyclerView();
        loadInstalledApps();
        setupTmdbService();
        registerChannelObservers();
        registerPackageReceiver();
        triggerChannelSync();
        reloadChannels();

        // Same custom-wallpaper test as in checkAndScheduleWallpaperRotation, rotateWallpaper and
        // displayMovie: a "builtin:" value or a path to an existing file means custom mode, while
        // null, empty or a missing file leads to switchToTmdbMode, which then clears the stored
        // path.
        String customPath = appPreferences.getCustomWallpaperPath();
        if (customPath != null && !customPath.isEmpty() && (customPath.startsWith("builtin:") || new File(customPath).exists())) {
            applyCustomWallpaper(customPath);
        } else {
            switchToTmdbMode();
        }

        UpdateManager.checkPeriodic(this);
    }

    /**
     * The layout manager and scroll settings are set once here; updateAppRecyclerHeight repeats
     * the scroll and edge settings, so calling it later keeps them in place.
     */
    private void setupRecyclerView() {
        TvHorizontalLayoutManager layoutManager = new TvHorizontalLayoutManager(this);
        appsRecycler.setLayoutManager(layoutManager);
        appsRecycler.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        appsRecycler.setEdgeEffectFactory(new CleanTvEdgeEffectFactory());
        appsRecycler.setHorizontalScrollBarEnabled(false);
        appsRecycler.setVerticalScrollBarEnabled(false);
        appsRecycler.setScrollbarFadingEnabled(false);
        appsRecycler.setHorizontalFadingEdgeEnabled(false);
        appsRecycler.setVerticalFadingEdgeEnabled(false);
        appsRecycler.setFadingEdgeLength(0);
        // The click callback given to the adapter is empty; item handling is left to AppAdapter.
        appAdapter = new AppAdapter(this, appList, appPreferences, appInfo -> {});
        appsRecycler.setAdapter(appAdapter);
        updateAppRecyclerHeight();
    }

    /**
     * Row height follows the app column preference: 5 columns give 124dp, 6 give 108dp, any other
     * value 148dp. For example 5 columns at density 2.0 give 248px. It only rewrites layout params
     * and padding, so it can be called again after the preference changes.
     */
    public void updateAppRecyclerHeight() {
        if (appsRecycler == null || appPreferences == null) return;
        int columns = appPreferences.getAppColumns();
        int heightDp;
        if (columns == 5) {
            heightDp = 124;
        } else if (columns == 6) {
            heightDp = 108;
        } else {
            heightDp = 148;
        }
        float density = getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) appsRecycler.getLayoutParams();
        if (params != null) {
            params.height = (int) (heightDp * density);
            int sideMargin = (int) (32 * density);
            params.setMarginStart(sideMargin);
            params.setMarginEnd(sideMargin);
            appsRecycler.setLayoutParams(params);
        }

        int topPadding = (int) (10 * density);
        int bottomPadding = (int) (6 * density);
        appsRecycler.setPadding(0, topPadding, 0, bottomPadding);
        // clipToPadding false lets items draw into the 10dp top and 6dp bottom padding;
        // clipChildren true still clips them to the recycler's own bounds.
        appsRecycler.setClipToPadding(false);
        appsRecycler.setClipChildren(true);
        appsRecycler.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        appsRecycler.setEdgeEffectFactory(new CleanTvEdgeEffectFactory());
        appsRecycler.setHorizontalScrollBarEnabled(false);
        appsRecycler.setVerticalScrollBarEnabled(false);
        appsRecycler.setScrollbarFadingEnabled(false);
        appsRecycler.setHorizontalFadingEdgeEnabled(false);
        appsRecycler.setVerticalFadingEdgeEnabled(false);
        appsRecycler.setFadingEdgeLength(0);
    }

    /**
     * Returns at once if the service already exists. The fetch callback shows the movie and then
     * reloads channels, since reloadChannels passes tmdbService to ChannelManager.
     */
    private void setupTmdbService() {
        if (tmdbService != null) return;
        tmdbService = new TmdbService(this);
        tmdbService.startFetch(movie -> {
            displayMovie(movie);
            reloadChannels();
        });
    }

    /**
     * The language is saved before recreate because the new instance's attachBaseContext reads the
     * stored value; the date format cache is dropped as well.
     */
    public void onLanguageChanged(String langCode) {
        appPreferences.setLanguage(langCode);
        LocaleHelper.applyLocale(this, langCode);
        cachedDateFormat = null;
        recreate();
    }

    /**
     * Movie mode shows the top clock, separator and hero; custom-wallpaper mode hides them and
     * shows the left clock-and-date block instead. timeRunnable writes to both clocks in either
     * mode.
     */
    public void updateWallpaperModeUi(boolean isWallpaperMode) {
        if (isWallpaperMode) {
            if (clockContainerLeft != null) clockContainerLeft.setVisibility(View.GONE);
            if (clockText != null) clockText.setVisibility(View.VISIBLE);
            if (topBarSeparator != null) topBarSeparator.setVisibility(View.VISIBLE);

            if (heroContainer != null) heroContainer.setVisibility(View.VISIBLE);
        } else {
            if (heroContainer != null) heroContainer.setVisibility(View.GONE);

            if (clockContainerLeft != null) clockContainerLeft.setVisibility(View.VISIBLE);
            if (clockText != null) clockText.setVisibility(View.GONE);
            if (topBarSeparator != null) topBarSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the path first, so displayMovie and rotateWallpaper, which both read it, stop
     * changing the wallpaper; pending rotation is cancelled and currentlyDisplayedMovie reset. The
     * container is stretched to full screen, since movie mode narrows it. The image fades to 0.2
     * over 120ms, loads, then fades back to 1 on success or failure.
     */
    public void applyCustomWallpaper(String uriStr) {
        appPreferences.setCustomWallpaperPath(uriStr);
        handler.removeCallbacks(wallpaperRotateRunnable);
        currentlyDisplayedMovie = null;
        updateWallpaperModeUi(false);
        if (scrimHorizontal != null) scrimHorizontal.setVisibility(View.GONE);
        if (wallpaperContainer != null) {
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            wallpaperContainer.setLayoutParams(containerParams);
        }
        if (heroContainer != null) heroContainer.setVisibility(View.GONE);

        if (wallpaperImage == null) return;

        wallpaperImage.animate().alpha(0.2f).setDuration(120).withEndAction(() -> {
            // The fade's end action can run after the activity has started finishing, and
            // Glide.with on a destroyed activity throws, so it returns first.
            if (isFinishing() || isDestroyed()) return;

            com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable> listener = new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                    wallpaperImage.animate().alpha(1f).setDuration(250).start();
                    // Returning false lets Glide go on to set the image or error on the target as
                    // usual; the listener only restores the alpha.
                    return false;
                }

                @Override
                public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    wallpaperImage.animate().alpha(1f).setDuration(250).start();
                    return false;
                }
            };

            // "builtin:name" is looked up as a drawable by resource name in this package;
            // getIdentifier returns 0 for an unknown name, and then only the alpha is restored and
            // the previous image stays.
            if (uriStr != null && uriStr.startsWith("builtin:")) {
                String resName = uriStr.substring("builtin:".length());
                int resId = getResources().getIdentifier(resName, "drawable", getPackageName());
                if (resId != 0) {
                    // PREFER_RGB_565 uses 2 bytes per pixel instead of 4 when the image has no
                    // alpha, and override caps decoding at 1920x1080, so a full-screen wallpaper
                    // takes about 1920 * 1080 * 2 = 4.1 MB instead of about 8.3 MB.
                    Glide.with(this)
                            .load(resId)
                            .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                            .override(1920, 1080)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .dontAnimate()
                            .centerCrop()
                            .listener(listener)
                            .into(wallpaperImage);
                } else {
                    wallpaperImage.animate().alpha(1f).setDuration(200).start();
                }
            } else if (uriStr != null && !uriStr.isEmpty()) {
                File file = new File(uriStr);
                Glide.with(this)
                        .load(file)
                        .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                        .override(1920, 1080)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .dontAnimate()
                        .centerCrop()
                        .listener(listener)
                        .into(wallpaperImage);
            } else {
                wallpaperImage.animate().alpha(1f).setDuration(200).start();
            }
        }).start();
    }

    /**
     * Clears the stored path, which every custom-mode test reads as movie mode, and resets
     * currentlyDisplayedMovie so the first movie is shown directly without a cross-fade. With
     * movies already cached it shows the current one; otherwise it shows the bundled default image
     * and starts a fetch whose callback is moved onto the UI thread. Rotation is scheduled in both
     * cases.
     */
    public void switchToTmdbMode() {
        appPreferences.setCustomWallpaperPath("");
        currentlyDisplayedMovie = null;
        updateWallpaperModeUi(true);
        if (heroContainer != null) {
            heroContainer.setVisibility(View.VISIBLE);
            heroContainer.setAlpha(1f);
        }
        if (tmdbService == null) {
            setupTmdbService();
        }
        if (tmdbService != null && tmdbService.hasMovies()) {
            MovieItem movie = tmdbService.getCurrentMovie();
            if (movie != null) {
                displayMovie(movie);
            }
        } else {
            showInitialDefaultWallpaper();
            if (tmdbService != null) {
                tmdbService.startFetch(movie -> runOnUiThread(() -> {
                    displayMovie(movie);
                    reloadChannels();
                }));
            }
        }
        checkAndScheduleWallpaperRotation();
    }

    /**
     * Full-screen container, no scrim, no hero and the bundled default drawable; shown while no
     * movie is available yet.
     */
    private void showInitialDefaultWallpaper() {
        if (scrimHorizontal != null) scrimHorizontal.setVisibility(View.GONE);
        if (wallpaperContainer != null) {
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            wallpaperContainer.setLayoutParams(containerParams);
        }
        if (heroContainer != null) heroContainer.setVisibility(View.GONE);
        Glide.with(this)
                .load(R.drawable.hwallpaper001)
                .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                .override(1920, 1080)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .centerCrop()
                .into(wallpaperImage);
    }

    public TmdbService getTmdbService() {
        return tmdbService;
    }

    /**
     * Works in two stages. On the worker thread it disables enabled channel keys whose package is
     * gone, loads all channels, keeps enabled non-empty ones from present packages and builds a
     * signature. On the main thread it rebuilds one row per kept channel unless the signature
     * matches what is already shown. After onDestroy shuts the executor down it does nothing.
     */
    public void reloadChannels() {
        if (channelsContainer == null || cleanExecutor.isShutdown()) return;

        cleanExecutor.execute(() -> {
            PackageManager pm = getPackageManager();
            if (appPreferences != null) {
                // Iterates over a copy, so changes made through setChannelEnabled inside the loop
                // do not affect the iteration.
                Set<String> enabledKeys = new HashSet<>(appPreferences.getEnabledChannelKeys());
                for (String key : enabledKeys) {
                    // Only keys with the "channel_" prefix are checked, and the four keys listed
                    // next are never disabled by this cleanup.
                    if (!key.startsWith("channel_")) continue;
                    if (key.equals("channel_watch_next")
                            || key.equals("channel_tmdb_trending")
                            || key.equals("channel_tmdb_popular")
                            || key.equals("channel_com.vxm.voiceassist.googletv")) {
                        continue;
                    }

                    // The package is the text after "channel_" up to the first '#' or, if there is
                    // none, up to the first '_'. For example "channel_com.example.app#42" and
                    // "channel_com.example.app_7" both give "com.example.app"; with neither
                    // character the whole suffix is used.
                    String suffix = key.substring("channel_".length());
                    String pkg;
                    if (suffix.contains("#")) {
                        pkg = suffix.substring(0, suffix.indexOf("#"));
                    } else if (suffix.contains("_")) {
                        pkg = suffix.substring(0, suffix.indexOf("_"));
                    } else {
                        pkg = suffix;
                    }

                    if (!ChannelManager.isPackageInstalled(pm, pkg)) {
                        appPreferences.setChannelEnabled(key, false);
                    }
                }
            }

            List<ChannelManager.ChannelItem> allChannels = ChannelManager.loadAllChannels(this, tmdbService);
            List<ChannelManager.ChannelItem> filteredChannels = new ArrayList<>();

            for (ChannelManager.ChannelItem channel : allChannels) {
                if (appPreferences != null && appPreferences.isChannelEnabled(channel.getUniqueKey())) {
                    // A channel with no programs is dropped even when enabled, so an empty row is
                    // never drawn.
                    if (channel.programs == null || channel.programs.isEmpty()) continue;

                    // A channel with no package, this app's own package or "android.media.tv" is
                    // kept without an install check; any other package must still be installed.
                    if (channel.packageName == null || channel.packageName.equals("com.taltavel.tv") || channel.packageName.equals("android.media.tv")
                            || ChannelManager.isPackageInstalled(pm, channel.packageName)) {
                        filteredChannels.add(channel);
                    }
                }
            }

            // The signature lists each kept channel's key, program count and program ids, then the
            // column count; one channel "keyA" with programs 11 and 12 at 6 columns gives
            // "keyA:2;11,12,cols:6". Any change in channels, programs or columns gives a new
            // string and forces a rebuild.
            StringBuilder sb = new StringBuilder();
            for (ChannelManager.ChannelItem ch : filteredChannels) {
                sb.append(ch.getUniqueKey()).append(":").append(ch.programs != null ? ch.programs.size() : 0).append(";");
                if (ch.programs != null) {
                    for (ChannelManager.ProgramItem p : ch.programs) {
                        sb.append(p.id).append(",");
                    }
                }
            }
            int currentColumns = (appPreferences != null) ? appPreferences.getChannelColumns() : 6;
            String signature = sb.append("cols:").append(currentColumns).toString();

            // Back on the main thread; the activity may have been destroyed while the worker ran.
            handler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                // The rebuild is skipped only when the signature matches and rows are on screen;
                // an empty container always rebuilds, which covers the first run as well.
                if (signature.equals(lastChannelsSignature) && channelsContainer.getChildCount() > 0) return;

                lastChannelsSignature = signature;
                channelsContainer.removeAllViews();

                // No channels hides the whole container instead of leaving an empty block.
                if (filteredChannels.isEmpty()) {
                    channelsContainer.setVisibility(View.GONE);
                    return;
                }

                channelsContainer.setVisibility(View.VISIBLE);
                // Row height follows the channel column preference: 4 columns give 142dp, 5 give
                // 118dp, anything else 102dp. For example 5 columns at density 1.5 give 177px.
                int channelHeightDp;
                if (currentColumns == 4) {
                    channelHeightDp = 142;
                } else if (currentColumns == 5) {
                    channelHeightDp = 118;
                } else {
                    channelHeightDp = 102;
                }
                float density = getResources().getDisplayMetrics().density;
                int channelPadTop = (int) (6 * density);
                int channelPadBottom = (int) (10 * density);

                for (ChannelManager.ChannelItem channel : filteredChannels) {
                    View rowView = LayoutInflater.from(this).inflate(R.layout.item_channel_row, channelsContainer, false);
                    RecyclerView rvPrograms = rowView.findViewById(R.id.row_programs_recycler);

                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rvPrograms.getLayoutParams();
                    if (lp != null) {
                        lp.height = (int) (channelHeightDp * density);
                        int sideMargin = (int) (32 * density);
                        lp.setMarginStart(sideMargin);
                        lp.setMarginEnd(sideMargin);
                        rvPrograms.setLayoutParams(lp);
                    }

                    rvPrograms.setPadding(0, channelPadTop, 0, channelPadBottom);
                    rvPrograms.setClipToPadding(false);
                    rvPrograms.setClipChildren(true);
                    rvPrograms.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
                    rvPrograms.setEdgeEffectFactory(new CleanTvEdgeEffectFactory());
                    rvPrograms.setHorizontalScrollBarEnabled(false);
                    rvPrograms.setVerticalScrollBarEnabled(false);
                    rvPrograms.setScrollbarFadingEnabled(false);
                    rvPrograms.setHorizontalFadingEdgeEnabled(false);
                    rvPrograms.setVerticalFadingEdgeEnabled(false);
                    rvPrograms.setFadingEdgeLength(0);

                    rvPrograms.setLayoutManager(new TvHorizontalLayoutManager(this));

                    // Each row gets its own layout manager and adapter; item clicks go to
                    // launchProgram.
                    ProgramAdapter programAdapter = new ProgramAdapter(this, channel.programs, appPreferences, this::launchProgram);
                    rvPrograms.setAdapter(programAdapter);
                    channelsContainer.addView(rowView);
                }
            });
        });
    }

    /**
     * The route depends on intentUri: "tmdb:movie:N" shows cached movie N in the hero instead of
     * launching, "package:name" opens that app, and anything else is parsed as an intent URI. If
     * parsing fails or the intent lands in this app, it falls back to opening program.packageName.
     * Without a usable intentUri and without packageName nothing happens.
     */
    private void launchProgram(ChannelManager.ProgramItem program) {
        if (program == null) return;

        if (program.intentUri != null && !program.intentUri.isEmpty()) {
            if (program.intentUri.startsWith("tmdb:movie:")) {
                try {
                    // For "tmdb:movie:3" the index is 3; a non-number throws and is ignored, and
                    // an index outside the cached list is ignored as well.
                    int index = Integer.parseInt(program.intentUri.substring("tmdb:movie:".length()));
                    if (tmdbService != null) {
                        List<MovieItem> movies = tmdbService.getAllCachedMovies();
                        if (index >= 0 && index < movies.size()) {
                            displayMovie(movies.get(index));
                        }
                    }
                } catch (Exception ignored) {}
                return;
            }

            if (program.intentUri.startsWith("package:")) {
                String pkg = program.intentUri.substring("package:".length());
                try {
                    // The TV launch intent is preferred, the regular launcher intent is the
                    // fallback, and a package with neither is ignored.
                    Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
                    if (intent == null) {
                        intent = getPackageManager().getLaunchIntentForPackage(pkg);
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                } catch (Exception ignored) {}
                return;
            }

            try {
                // The selector and any URI-grant flags carried in the URI string are removed, so
                // the launch resolves on the intent itself and carries no URI grants from this
                // app.
                Intent intent = Intent.parseUri(program.intentUri, Intent.URI_INTENT_SCHEME);
                intent.setSelector(null);
                intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                // An intent that would land in this app is not started; it is logged and control
                // falls through to the packageName fallback.
                if (!resolvesToOwnPackage(intent)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                }
                Log.w(TAG, "Ignoring intentUri targeting launcher component");
            } catch (Exception e) {
                Log.w(TAG, "Cannot launch intentUri: " + e.getMessage());
            }
        }

        // Reached when intentUri is missing or empty, could not be parsed, or pointed at this app.
        if (program.packageName != null && !program.packageName.isEmpty()) {
            try {
                Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(program.packageName);
                if (intent == null) {
                    intent = getPackageManager().getLaunchIntentForPackage(program.packageName);
                }
                if (intent != null) {
                    startActivity(intent);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Checks three ways an intent can land in this app: its explicit component, its explicit
     * package, or the activity the package manager would resolve it to. resolveActivity returns
     * null when nothing matches, which counts as not this app.
     */
    private boolean resolvesToOwnPackage(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null && getPackageName().equals(component.getPackageName())) return true;
        if (intent.getPackage() != null && getPackageName().equals(intent.getPackage())) return true;
        ResolveInfo ri = getPackageManager().resolveActivity(intent, 0);
        return ri != null && ri.activityInfo != null && getPackageName().equals(ri.activityInfo.packageName);
    }

    /**
     * With movies available it clears custom mode and advances at once; otherwise it falls back to
     * the full switchToTmdbMode setup.
     */
    public void rotateTmdbWallpaperNow() {
        if (tmdbService != null && tmdbService.hasMovies()) {
            appPreferences.setCustomWallpaperPath("");
            if (heroContainer != null) heroContainer.setVisibility(View.VISIBLE);
            rotateWallpaper();
        } else {
            switchToTmdbMode();
        }
    }

    /**
     * The last change time is stored in preferences, so the 30-minute cycle continues across
     * pauses and restarts. In custom mode nothing is scheduled.
     */
    private void checkAndScheduleWallpaperRotation() {
        String customPath = appPreferences.getCustomWallpaperPath();
        if (customPath != null && !customPath.isEmpty() && (customPath.startsWith("builtin:") || new File(customPath).exists())) {
            return;
        }

        long now = System.currentTimeMillis();
        long lastChange = appPreferences.getLastWallpaperChangeTime();
        long elapsed = now - lastChange;
        long remaining = WALLPAPER_ROTATION_INTERVAL - elapsed;

        // Any pending post is removed first, so only one rotation is ever queued.
        handler.removeCallbacks(wallpaperRotateRunnable);
        // Stored time 0 means first run: record now and wait a full interval. Overdue rotations
        // fire after 15 seconds; otherwise the rest of the interval is waited, e.g. a change 20
        // minutes ago leaves 10 minutes.
        if (lastChange == 0) {
            appPreferences.setLastWallpaperChangeTime(now);
            handler.postDelayed(wallpaperRotateRunnable, WALLPAPER_ROTATION_INTERVAL);
        } else if (remaining <= 0) {
            handler.postDelayed(wallpaperRotateRunnable, 15000);
        } else {
            handler.postDelayed(wallpaperRotateRunnable, remaining);
        }
    }

    /**
     * True only when the active network reports internet capability; a missing manager, no active
     * network or any exception all count as offline.
     */
    private boolean isNetworkConnected() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            android.net.Network network = cm.getActiveNetwork();
            if (network == null) return false;
            android.net.NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * In custom mode it returns without rescheduling, which ends the rotation chain. Otherwise the
     * time is recorded only when a next movie exists, and the next rotation is posted a full
     * interval out either way, so an empty movie list is retried every 30 minutes.
     */
    private void rotateWallpaper() {
        String customPath = appPreferences.getCustomWallpaperPath();
        if (customPath != null && !customPath.isEmpty() && (customPath.startsWith("builtin:") || new File(customPath).exists())) {
            return;
        }

        if (tmdbService != null) {
            MovieItem next = tmdbService.getNextMovie();
            if (next != null) {
                displayMovie(next);
                appPreferences.setLastWallpaperChangeTime(System.currentTimeMillis());
            }
        }
        handler.removeCallbacks(wallpaperRotateRunnable);
        handler.postDelayed(wallpaperRotateRunnable, WALLPAPER_ROTATION_INTERVAL);
    }

    /**
     * Each badge is shown only with a non-blank value, and the rating badge also hides for "0" or
     * "0.0". Genre and overview fall back to empty text for null.
     */
    private void updateMovieBadges(MovieItem movie) {
        if (movie == null) return;
        if (movieGenreSubtitle != null) {
            movieGenreSubtitle.setText(movie.genre != null ? movie.genre : "");
        }
        if (movieOverview != null) {
            movieOverview.setText(movie.overview != null ? movie.overview : "");
        }
        if (badgeRt != null) {
            if (movie.rtScore != null && !movie.rtScore.trim().isEmpty()) {
                badgeRt.setText(movie.rtScore);
                badgeRt.setVisibility(View.VISIBLE);
            } else {
                badgeRt.setVisibility(View.GONE);
            }
        }
        if (badgeImdb != null) {
            if (movie.rating != null && !movie.rating.trim().isEmpty() && !"0".equals(movie.rating) && !"0.0".equals(movie.rating)) {
                badgeImdb.setText("IMDb " + movie.rating);
                badgeImdb.setVisibility(View.VISIBLE);
            } else {
                badgeImdb.setVisibility(View.GONE);
            }
        }
        if (badgeCert != null) {
            if (movie.certification != null && !movie.certification.trim().isEmpty()) {
                badgeCert.setText(movie.certification);
                badgeCert.setVisibility(View.VISIBLE);
            } else {
                badgeCert.setVisibility(View.GONE);
            }
        }
        // Year and runtime are each prefixed with a bullet and joined by a space: "2021" and "2h
        // 5m" give "• 2021 • 2h 5m", runtime alone gives "• 2h 5m", and neither gives an empty
        // line.
        if (movieMetaInfo != null) {
            StringBuilder metaBuilder = new StringBuilder();
            if (movie.year != null && !movie.year.isEmpty()) {
                metaBuilder.append("• ").append(movie.year);
            }
            if (movie.runtime != null && !movie.runtime.isEmpty()) {
                if (metaBuilder.length() > 0) metaBuilder.append(" ");
                metaBuilder.append("• ").append(movie.runtime);
            }
            movieMetaInfo.setText(metaBuilder.toString().trim());
        }
    }

    /**
     * Takes one of two paths. If a movie backdrop is already showing, it loads the new backdrop
     * and logo off-screen and cross-fades only when both are ready or 5 seconds have passed, so
     * the old picture stays until the new one can replace it. Otherwise it sets everything at
     * once. Returns early in custom mode.
     */
    private void displayMovie(MovieItem movie) {
        if (isFinishing() || isDestroyed()) return;
        if (movie == null) return;

        String customPath = appPreferences.getCustomWallpaperPath();
        if (customPath != null && !customPath.isEmpty() && (customPath.startsWith("builtin:") || new File(customPath).exists())) {
            return;
        }

        // Movie mode shows the scrim and narrows the wallpaper container to 640dp pinned to the
        // end edge, e.g. 1280px at density 2.0.
        if (scrimHorizontal != null) scrimHorizontal.setVisibility(View.VISIBLE);
        updateWallpaperModeUi(true);
        if (wallpaperContainer != null) {
            int designWidthPx = (int) (640 * getResources().getDisplayMetrics().density);
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                    designWidthPx,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            wallpaperContainer.setLayoutParams(containerParams);
        }

        // Each call increments movieDisplayToken; every callback below compares its captured value
        // and quits when a newer call has started, so a slow load for one movie cannot overwrite
        // the next.
        final int currentToken = ++movieDisplayToken;
        final String finalTitle = formatPosterTitle(movie.title);
        String logoUrlStr = movie.logoUrl;
        // A logo URL ending in ".svg" (checked case-insensitively) is treated as no logo, and the
        // formatted text title is shown instead.
        boolean canLoadLogo = logoUrlStr != null && !logoUrlStr.trim().isEmpty() && !logoUrlStr.toLowerCase(java.util.Locale.ROOT).endsWith(".svg");

        if (currentlyDisplayedMovie != null && wallpaperImage != null && wallpaperImage.getDrawable() != null) {
            // One-element arrays let the lambdas and anonymous targets below change these flags,
            // since captured locals must be effectively final; all of them run on the main thread.
            final boolean[] logoSuccessTracker = new boolean[1];
            logoSuccessTracker[0] = false;

            final boolean[] isBackdropReady = new boolean[1];
            isBackdropReady[0] = false;

            final boolean[] isLogoReady = new boolean[1];
            // With no logo to load, the logo side starts as ready, so only the backdrop is
            // awaited.
            isLogoReady[0] = !canLoadLogo;

            final boolean[] isTransitionTriggered = new boolean[1];
            isTransitionTriggered[0] = false;

            final Runnable[] timeoutRunnableHolder = new Runnable[1];

            // Runs at most once per token and only when both sides are ready; the first run sets
            // isTransitionTriggered and cancels the timeout. It fades the hero and image out over
            // 120ms, swaps the content in the end action and fades both back in over 250ms.
            Runnable executeSynchronizedTransition = () -> {
                if (isFinishing() || isDestroyed() || currentToken != movieDisplayToken) return;
                if (isTransitionTriggered[0]) return;
                if (!isBackdropReady[0] || !isLogoReady[0]) return;

                isTransitionTriggered[0] = true;
                if (timeoutRunnableHolder[0] != null) {
                    handler.removeCallbacks(timeoutRunnableHolder[0]);
                }

                if (heroContainer != null) {
                    heroContainer.animate().alpha(0f).setDuration(120).start();
                }

                if (wallpaperImage == null) return;

                wallpaperImage.animate().alpha(0.1f).setDuration(120).withEndAction(() -> {
                    if (isFinishing() || isDestroyed() || currentToken != movieDisplayToken) return;

                    this.currentlyDisplayedMovie = movie;

                    // The visible load repeats the URL, size and format of the off-screen load; if
                    // it fails the bundled default drawable is shown.
                    Glide.with(this)
                            .load(movie.backdropUrl)
                            .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                            .override(1920, 1080)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .error(R.drawable.hwallpaper001)
                            .dontAnimate()
                            .centerCrop()
                            .into(wallpaperImage);

                    // The logo is shown only if its off-screen load succeeded; a failed or
                    // timed-out logo, or a missing logo view, falls back to the text title.
                    if (!logoSuccessTracker[0] || movieLogo == null) {
                        if (movieLogo != null) movieLogo.setVisibility(View.GONE);
                        movieTitle.setText(finalTitle);
                        movieTitle.setVisibility(View.VISIBLE);
                    } else {
                        movieTitle.setVisibility(View.GONE);
                        movieLogo.setVisibility(View.VISIBLE);
                        Glide.with(this)
                                .load(movie.logoUrl)
                                .override(360, 140)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .dontAnimate()
                                .into(movieLogo);
                    }

                    updateMovieBadges(movie);
                    wallpaperImage.animate().alpha(1f).setDuration(250).start();
                    if (heroContainer != null) {
                        heroContainer.setVisibility(View.VISIBLE);
                        heroContainer.animate().alpha(1f).setDuration(250).start();
                    }
                }).start();
            };

            // After 5 seconds the timeout marks both sides ready and forces the transition, so one
            // stuck load cannot keep the old movie up indefinitely; it is removed when the
            // transition starts the normal way.
            timeoutRunnableHolder[0] = () -> {
                if (currentToken == movieDisplayToken && !isTransitionTriggered[0]) {
                    isBackdropReady[0] = true;
                    isLogoReady[0] = true;
                    executeSynchronizedTransition.run();
                }
            };
            handler.postDelayed(timeoutRunnableHolder[0], 5000);

            // Off-screen load into a CustomTarget; the drawable is not kept, only readiness is
            // recorded. A failure also counts as ready, because the visible load then falls back
            // to the default image.
            Glide.with(this).asDrawable()
                    .load(movie.backdropUrl)
                    .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                    .override(1920, 1080)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(new com.bumptech.glide.request.target.CustomTarget<android.graphics.drawable.Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull android.graphics.drawable.Drawable resource, @Nullable com.bumptech.glide.request.transition.Transition<? super android.graphics.drawable.Drawable> transition) {
                            if (currentToken != movieDisplayToken) return;
                            isBackdropReady[0] = true;
                            executeSynchronizedTransition.run();
                        }

                        @Override
                        public void onLoadFailed(@Nullable android.graphics.drawable.Drawable errorDrawable) {
                            if (currentToken != movieDisplayToken) return;
                            isBackdropReady[0] = true;
                            executeSynchronizedTransition.run();
                        }

                        @Override
                        public void onLoadCleared(@Nullable android.graphics.drawable.Drawable placeholder) {}
                    });

            // The logo load records success separately from readiness, so a failed logo still lets
            // the transition start but makes it show the text title.
            if (canLoadLogo) {
                Glide.with(this).asDrawable()
                        .load(movie.logoUrl)
                        .override(360, 140)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(new com.bumptech.glide.request.target.CustomTarget<android.graphics.drawable.Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull android.graphics.drawable.Drawable resource, @Nullable com.bumptech.glide.request.transition.Transition<? super android.graphics.drawable.Drawable> transition) {
                                if (currentToken != movieDisplayToken) return;
                                logoSuccessTracker[0] = true;
                                isLogoReady[0] = true;
                                executeSynchronizedTransition.run();
                            }

                            @Override
                            public void onLoadFailed(@Nullable android.graphics.drawable.Drawable errorDrawable) {
                                if (currentToken != movieDisplayToken) return;
                                isLogoReady[0] = true;
                                executeSynchronizedTransition.run();
                            }

                            @Override
                            public void onLoadCleared(@Nullable android.graphics.drawable.Drawable placeholder) {}
                        });
            }

            // Asks the service to prepare the following movie; the cross-fade path returns here
            // and skips the direct path below.
            if (tmdbService != null) {
                tmdbService.preloadNextMovie();
            }
            return;
        }

        // Direct path: no fade, and currentlyDisplayedMovie is set at once so later calls take the
        // cross-fade path.
        this.currentlyDisplayedMovie = movie;

        if (heroContainer != null) {
            heroContainer.setAlpha(1f);
            heroContainer.setVisibility(View.VISIBLE);
        }
        if (wallpaperImage != null) {
            wallpaperImage.setAlpha(1f);
        }

        updateMovieBadges(movie);

        // Here the logo view is shown before its load finishes; the listener switches back to the
        // text title on failure, and both listener branches ignore results from an older token.
        if (canLoadLogo) {
            movieTitle.setVisibility(View.GONE);
            if (movieLogo != null) {
                movieLogo.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(movie.logoUrl)
                        .override(360, 140)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .dontAnimate()
                        .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                                if (currentToken != movieDisplayToken) return false;
                                movieLogo.setVisibility(View.GONE);
                                movieTitle.setText(finalTitle);
                                movieTitle.setVisibility(View.VISIBLE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                if (currentToken != movieDisplayToken) return false;
                                movieTitle.setVisibility(View.GONE);
                                movieLogo.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(movieLogo);
            }
        } else {
            if (movieLogo != null) {
                movieLogo.setVisibility(View.GONE);
            }
            movieTitle.setText(finalTitle);
            movieTitle.setVisibility(View.VISIBLE);
        }

        // Same backdrop request as in the cross-fade path, loaded straight into the visible view.
        if (wallpaperImage != null) {
            Glide.with(this)
                    .load(movie.backdropUrl)
                    .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                    .override(1920, 1080)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .error(R.drawable.hwallpaper001)
                    .dontAnimate()
                    .centerCrop()
                    .into(wallpaperImage);
        }

        if (tmdbService != null) {
            tmdbService.preloadNextMovie();
        }
    }

    /**
     * Upper-cases in the root locale and splits the title over lines. With a colon: the part
     * before is line one and the part after, with each '-' turned into a line break, follows, e.g.
     * "ALPHA: BETA GAMMA" gives "ALPHA" and "BETA GAMMA". Otherwise " - " becomes a line break.
     * Null or empty gives "".
     */
    private String formatPosterTitle(String rawTitle) {
        if (rawTitle == null || rawTitle.isEmpty()) return "";
        String upper = rawTitle.trim().toUpperCase(java.util.Locale.ROOT);
        if (upper.contains(":")) {
            String[] parts = upper.split(":", 2);
            return parts[0].trim() + "\n" + parts[1].replace("-", "\n").trim();
        }
        if (upper.contains(" - ")) {
            return upper.replace(" - ", "\n");
        }
        // Without a colon or " - ", the word count decides: 3 words break after the first, 4 after
        // the second, 5 or more after word (n + 1) / 2, so 5 and 6 words both break after the
        // third; 1 or 2 words stay on one line.
        String[] words = upper.split("\\s+");
        int len = words.length;
        if (len == 3) {
            return words[0] + "\n" + words[1] + " " + words[2];
        } else if (len == 4) {
            return words[0] + " " + words[1] + "\n" + words[2] + " " + words[3];
        } else if (len >= 5) {
            int breakIndex = (len + 1) / 2;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < len; i++) {
                builder.append(words[i]);
                if (i == breakIndex - 1) {
                    builder.append("\n");
                } else if (i < len - 1) {
                    builder.append(" ");
                }
            }
            return builder.toString();
        }
        return upper;
    }

    /**
     * Always cancels the pending idle post first. A timeout of 0 or less turns the screensaver
     * off; otherwise it posts again for that many minutes, e.g. 5 gives 300,000 ms, and the 1000L
     * makes the final product a long.
     */
    public void resetScreensaverIdleTimer() {
        handler.removeCallbacks(screensaverIdleRunnable);
        if (appPreferences == null) return;
        int timeoutMin = appPreferences.getScreensaverTimeoutMinutes();
        if (timeoutMin > 0) {
            handler.postDelayed(screensaverIdleRunnable, timeoutMin * 60 * 1000L);
        }
    }

    /**
     * Rechecks the timeout and visibility, because the idle post can fire after settings changed
     * or while the overlay is already up. Fills in the time before fading in over 800ms, starts
     * the 30-second tick, and asks Glide to trim memory at the UI-hidden level.
     */
    public void showScreensaver() {
        if (isFinishing() || isDestroyed()) return;
        if (appPreferences == null) return;
        if (appPreferences.getScreensaverTimeoutMinutes() <= 0) return;
        if (screensaverOverlay == null || screensaverOverlay.getVisibility() == View.VISIBLE) return;
        updateScreensaverTime();
        screensaverOverlay.setAlpha(0f);
        screensaverOverlay.setVisibility(View.VISIBLE);
        screensaverOverlay.animate().alpha(1f).setDuration(800).start();
        handler.removeCallbacks(screensaverTickRunnable);
        handler.postDelayed(screensaverTickRunnable, 30000);
        try {
            Glide.get(this).trimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        } catch (Exception ignored) {}
    }

    /**
     * Fades out over 350ms and only then sets GONE, so the overlay counts as visible during the
     * fade and input keeps being swallowed until it ends. The idle timer restarts in every case,
     * even when nothing was showing.
     */
    public void hideScreensaver() {
        if (screensaverOverlay != null && screensaverOverlay.getVisibility() == View.VISIBLE) {
            screensaverOverlay.animate().alpha(0f).setDuration(350).withEndAction(() -> {
                screensaverOverlay.setVisibility(View.GONE);
            }).start();
            handler.removeCallbacks(screensaverTickRunnable);
        }
        resetScreensaverIdleTimer();
    }

    /**
     * Builds a new date format from the localized pattern on each call instead of using
     * cachedDateFormat; if the pattern fails, the time is shown in the date field instead.
     */
    private void updateScreensaverTime() {
        Date now = new Date();
        if (screensaverClock != null) {
            screensaverClock.setText(clockFormat.format(now));
        }
        if (screensaverDate != null) {
            try {
                String pattern = getString(R.string.screensaver_date_format);
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                String dateStr = dateFormat.format(now);
                if (dateStr.length() > 1) {
                    dateStr = Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
                }
                screensaverDate.setText(dateStr);
            } catch (Exception e) {
                screensaverDate.setText(clockFormat.format(now));
            }
        }
    }

    /**
     * Moves the clock to a random spot inside the overlay, keeping margins, over 1.4 seconds.
     * Before layout the overlay size is 0 and it returns; an unmeasured clock falls back to
     * 380x140dp. At density 1 with a 1920x1080 overlay and a 380x140 clock: maxX = 1920 - 380 - 60
     * = 1480, x falls in 60..1479; maxY = 1080 - 140 - 50 = 890, y falls in 50..889.
     */
    private void moveScreensaverClockSmoothly() {
        if (screensaverClockContainer == null || screensaverOverlay == null) return;
        final int parentWidth = screensaverOverlay.getWidth();
        final int parentHeight = screensaverOverlay.getHeight();
        if (parentWidth <= 0 || parentHeight <= 0) return;
        int clockWidth = screensaverClockContainer.getWidth();
        int clockHeight = screensaverClockContainer.getHeight();
        if (clockWidth <= 0) clockWidth = (int) (380 * getResources().getDisplayMetrics().density);
        if (clockHeight <= 0) clockHeight = (int) (140 * getResources().getDisplayMetrics().density);
        final int margin = (int) (60 * getResources().getDisplayMetrics().density);
        final int bottomMargin = (int) (50 * getResources().getDisplayMetrics().density);
        int maxX = Math.max(0, parentWidth - clockWidth - margin);
        int maxY = Math.max(0, parentHeight - clockHeight - bottomMargin);
        // The margin is taken off again here, and Math.max(1, ...) keeps the nextInt bound
        // positive, since nextInt throws for 0; on a small overlay the clock then sits at the
        // margin.
        int safeMaxX = Math.max(1, maxX - margin);
        int safeMaxY = Math.max(1, maxY - bottomMargin);
        java.util.Random random = new java.util.Random();
        float targetX = margin + random.nextInt(safeMaxX);
        float targetY = bottomMargin + random.nextInt(safeMaxY);
        screensaverClockContainer.animate()
                .x(targetX)
                .y(targetY)
                .setDuration(1400)
                .setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * While the screensaver is visible every key is consumed and never reaches the UI; it hides on
     * key release, so the matching key press is swallowed too. Otherwise each key restarts the
     * idle timer before normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (screensaverOverlay != null && screensaverOverlay.getVisibility() == View.VISIBLE) {
            if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                hideScreensaver();
            }
            return true;
        }
        resetScreensaverIdleTimer();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Same rule for touch: the overlay takes the whole gesture and hides when the finger lifts.
     */
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        if (screensaverOverlay != null && screensaverOverlay.getVisibility() == View.VISIBLE) {
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                hideScreensaver();
            }
            return true;
        }
        resetScreensaverIdleTimer();
        return super.dispatchTouchEvent(event);
    }

    /**
     * Restarts the idle timer as well; some events reset it more than once, which only replaces
     * the pending post each time.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        resetScreensaverIdleTimer();
    }

    /**
     * Collects TV-launcher activities first, then regular launcher activities from packages not
     * seen yet, so a package with both appears once with its TV entry. This app and hidden
     * packages are left out. The result is sorted and only applied to appList when the package
     * sequence changed. Runs on the calling thread.
     */
    public void loadInstalledApps() {
        PackageManager pm = getPackageManager();
        Set<String> seenPackages = new HashSet<>();
        List<AppInfo> apps = new ArrayList<>();

        Intent leanback = new Intent(Intent.ACTION_MAIN);
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        for (ResolveInfo ri : pm.queryIntentActivities(leanback, 0)) {
            String packageName = ri.activityInfo.packageName;
            // seenPackages.add returns false for a package already taken, which drops every later
            // activity of the same package.
            if (packageName.equals(getPackageName()) || appPreferences.isHidden(packageName) || !seenPackages.add(packageName)) {
                continue;
            }

            String originalLabel = ri.loadLabel(pm).toString();
            String displayLabel = appPreferences.getCustomLabel(packageName, originalLabel);
            // Banner lookup tries the activity, then its application; the icon is loaded only when
            // no banner exists, so each AppInfo carries one image or the other.
            Drawable tvBanner = ri.activityInfo.loadBanner(pm);
            if (tvBanner == null && ri.activityInfo.applicationInfo != null) {
                tvBanner = ri.activityInfo.applicationInfo.loadBanner(pm);
            }
            Drawable appIcon = tvBanner == null ? ri.loadIcon(pm) : null;

            Intent launchTv = pm.getLeanbackLaunchIntentForPackage(packageName);
            if (launchTv == null) launchTv = pm.getLaunchIntentForPackage(packageName);

            AppInfo info = new AppInfo(packageName, ri.activityInfo.name, displayLabel, tvBanner, appIcon, launchTv);
            info.customStyle = appPreferences.getCustomStyle(packageName);
            info.customBannerUrl = appPreferences.getCustomBannerUrl(packageName);
            apps.add(info);
        }

        Intent launcherApps = new Intent(Intent.ACTION_MAIN);
        launcherApps.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : pm.queryIntentActivities(launcherApps, 0)) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(getPackageName()) || appPreferences.isHidden(pkg) || !seenPackages.add(pkg)) {
                continue;
            }
            String originalLabel = ri.loadLabel(pm).toString();
            String displayLabel = appPreferences.getCustomLabel(pkg, originalLabel);
            Drawable tvBanner = ri.activityInfo.loadBanner(pm);
            if (tvBanner == null && ri.activityInfo.applicationInfo != null) {
                tvBanner = ri.activityInfo.applicationInfo.loadBanner(pm);
            }
            Drawable appIcon = tvBanner == null ? ri.loadIcon(pm) : null;
            // Entries found only through the regular launcher get the regular launch intent, which
            // may be null.
            Intent launchPhone = pm.getLaunchIntentForPackage(pkg);
            AppInfo info = new AppInfo(pkg, ri.activityInfo.name, displayLabel, tvBanner, appIcon, launchPhone);
            info.customStyle = appPreferences.getCustomStyle(pkg);
            info.customBannerUrl = appPreferences.getCustomBannerUrl(pkg);
            apps.add(info);
        }

        // With no saved order, a fixed default package list decides the front of the row; a saved
        // order replaces it completely.
        List<String> customOrder = appPreferences.getAppOrder();
        final List<String> activeOrder;
        if (customOrder.isEmpty()) {
            activeOrder = Arrays.asList(
                    "io.gh.reisxd.tizentube.cobalt",
                    "com.chophim.tv",
                    "com.vxm.voiceassist.googletv",
                    "com.nuvio.app",
                    "com.oxootv.spagreen",
                    "com.android.vending",
                    "com.vxm.store",
                    "com.alphainventor.filemanager",
                    "com.internet.tvbrowser",
                    "com.cybercat.adbappcontrol.tv"
            );
        } else {
            activeOrder = customOrder;
        }

        // Both apps listed: by list index. Only one listed: it goes first. Neither: by label,
        // ignoring case. With order [b, a], apps a, b and c sort as b, a, c.
        java.util.Collections.sort(apps, (a1, a2) -> {
            int idx1 = activeOrder.indexOf(a1.packageName);
            int idx2 = activeOrder.indexOf(a2.packageName);
            if (idx1 != -1 && idx2 != -1) return Integer.compare(idx1, idx2);
            if (idx1 != -1) return -1;
            if (idx2 != -1) return 1;
            return a1.label.compareToIgnoreCase(a2.label);
        });

        // The signature is the sorted package sequence; when it is unchanged and the list is
        // already filled, the adapter is left alone so focus and scroll stay put.
        StringBuilder sb = new StringBuilder();
        for (AppInfo app : apps) {
            sb.append(app.packageName).append(";");
        }
        String signature = sb.toString();
        if (signature.equals(lastInstalledAppsSignature) && !appList.isEmpty()) {
            return;
        }
        lastInstalledAppsSignature = signature;

        appList.clear();
        appList.addAll(apps);
        appAdapter.notifyDataSetChanged();

        // Focus moves back to the app row only if that was the last focus area, so a refresh does
        // not pull focus off a top button.
        if (!appList.isEmpty() && lastFocusArea == FOCUS_AREA_APPS) {
            restoreAppFocus();
        }
    }

    public void setLastFocusArea(int area) {
        this.lastFocusArea = area;
    }

    /**
     * Also persists the package, so restoreAppFocus can still find it after the activity is
     * recreated and the in-memory fields are empty again.
     */
    public void saveLastFocusedApp(int position, String packageName) {
        this.lastFocusArea = FOCUS_AREA_APPS;
        this.lastFocusedAppPosition = position;
        this.lastFocusedAppPackage = packageName;
        if (appPreferences != null && packageName != null) {
            appPreferences.setLastFocusedAppPackage(packageName);
        }
    }

    /**
     * Prefers the package, taken from memory or else from preferences, over the stored position,
     * since positions change when the list is re-sorted. The target is clamped, scrolled so it
     * sits in the last visible column, and focused 60ms later once its view holder exists; if none
     * is bound then, focus is not moved.
     */
    public void restoreAppFocus() {
        if (appsRecycler == null || appList == null || appList.isEmpty()) return;

        int position = lastFocusedAppPosition;
        String targetPkg = lastFocusedAppPackage;

        if (targetPkg == null || targetPkg.isEmpty()) {
            if (appPreferences != null) {
                targetPkg = appPreferences.getLastFocusedAppPackage();
            }
        }

        if (targetPkg != null && !targetPkg.isEmpty()) {
            // The "__settings__" value maps to position 0; a package not found in the list keeps
            // the stored position.
            if ("__settings__".equals(targetPkg)) {
                position = 0;
            } else {
                for (int i = 0; i < appList.size(); i++) {
                    if (targetPkg.equals(appList.get(i).packageName)) {
                        position = i;
                        break;
                    }
                }
            }
        }

        int itemCount = (appAdapter != null) ? appAdapter.getItemCount() : appList.size();
        // Clamped to 0..itemCount-1, e.g. stored position 12 with 8 items becomes 7.
        position = Math.max(0, Math.min(position, itemCount - 1));

        int displayColumns = (appPreferences != null) ? appPreferences.getAppColumns() : 4;
        // Scrolls so the target ends up in the last visible column, assuming the column count
        // equals the visible items: with 4 columns and target 6 the scroll goes to 3, so items 3
        // to 6 are on screen; targets below the column count scroll to 0.
        int scrollToPosition = (position >= displayColumns) ? (position - displayColumns + 1) : 0;

        final int finalPosition = position;

        appsRecycler.post(() -> {
            RecyclerView.LayoutManager lm = appsRecycler.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(scrollToPosition, 0);
            }

            appsRecycler.postDelayed(() -> {
                RecyclerView.ViewHolder vh = appsRecycler.findViewHolderForAdapterPosition(finalPosition);
                if (vh != null) {
                    vh.itemView.requestFocus();
                }
            }, 60);
        });
    }

    /**
     * Counter increased by each displayMovie call and read by its callbacks; only touched on the
     * main thread.
     */
    private int movieDisplayToken = 0;

    /**
     * Marks the activity as stopped so change events only set refresh flags, and cancels the
     * pending channel reload, cache clean, rotation and clock posts.
     */
    @Override
    protected void onStop() {
        super.onStop();
        wasInBackground = true;
        handler.removeCallbacks(channelReloadRunnable);
        handler.removeCallbacks(cacheCleanRunnable);
        handler.removeCallbacks(wallpaperRotateRunnable);
        handler.removeCallbacks(timeRunnable);
    }

    /**
     * Restarts the clock and rotation, resets the idle timer and schedules a cache clean after 2
     * seconds, which is dropped when auto-clean is off. wasInBackground is cleared before the
     * flags are read, then deferred refreshes run: apps at once, channels after 1.5 seconds. Focus
     * is restored last.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkAlwaysFinishActivities();
        handler.post(timeRunnable);
        checkAndScheduleWallpaperRotation();
        resetScreensaverIdleTimer();
        wasInBackground = false;
        scheduleCacheCleanup(2000, false);
        if (appsNeedRefresh) {
            appsNeedRefresh = false;
            loadInstalledApps();
        }
        if (channelsNeedRefresh) {
            channelsNeedRefresh = false;
            handler.removeCallbacks(channelReloadRunnable);
            handler.postDelayed(channelReloadRunnable, 1500);
        }
        restoreLastFocus();
    }

    public void restoreLastFocus() {
        // 🛡️ Trả Focus về nút trên cùng được chọn lần trước, nếu không thì về danh sách ứng dụng
        if (lastFocusArea == FOCUS_AREA_TOP_HDMI && btnTopHdmi != null && btnTopHdmi.getVisibility() == View.VISIBLE) {
            // Focus is requested on the next frame and requested again after 60ms if the button
            // still does not have it.
            btnTopHdmi.post(() -> {
                btnTopHdmi.requestFocus();
                btnTopHdmi.requestFocusFromTouch();
            });
            btnTopHdmi.postDelayed(() -> {
                if (btnTopHdmi != null && !btnTopHdmi.hasFocus()) {
                    btnTopHdmi.requestFocus();
                    btnTopHdmi.requestFocusFromTouch();
                }
            }, 60);
            return;
        } else if (lastFocusArea == FOCUS_AREA_TOP_WIFI && btnTopWifi != null && btnTopWifi.getVisibility() == View.VISIBLE) {
            btnTopWifi.post(() -> {
                btnTopWifi.requestFocus();
                btnTopWifi.requestFocusFromTouch();
            });
            btnTopWifi.postDelayed(() -> {
                if (btnTopWifi != null && !btnTopWifi.hasFocus()) {
                    btnTopWifi.requestFocus();
                    btnTopWifi.requestFocusFromTouch();
                }
            }, 60);
            return;
        } else if (lastFocusArea == FOCUS_AREA_TOP_SETTINGS && btnTopSettings != null && btnTopSettings.getVisibility() == View.VISIBLE) {
            btnTopSettings.post(() -> {
                btnTopSettings.requestFocus();
                btnTopSettings.requestFocusFromTouch();
            });
            btnTopSettings.postDelayed(() -> {
                if (btnTopSettings != null && !btnTopSettings.hasFocus()) {
                    btnTopSettings.requestFocus();
                    btnTopSettings.requestFocusFromTouch();
                }
            }, 60);
            return;
        }

        // Any other area, or a top button that is not visible, falls back to the app row.
        restoreAppFocus();
    }

    /**
     * Each new intent delivered to the running activity schedules a cache clean after 300ms,
     * subject to the auto-clean preference.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        scheduleCacheCleanup(300, false);
    }

    /**
     * showToast true also forces the clean when auto-clean is turned off.
     */
    public void cleanCacheNow(boolean showToast) {
        scheduleCacheCleanup(50, showToast);
    }

    /**
     * Skipped only when auto-clean is off and this is not a user request. The automatic path
     * reuses cacheCleanRunnable, so repeated calls collapse into one post; a user request posts a
     * new lambda that cannot be removed later, though any pending automatic post is still
     * cancelled first.
     */
    public void scheduleCacheCleanup(long delayMs, boolean showToast) {
        if (appPreferences != null && !appPreferences.isAutoCleanCacheEnabled() && !showToast) {
            return;
        }
        handler.removeCallbacks(cacheCleanRunnable);
        if (showToast) {
            handler.postDelayed(() -> cleanBackgroundCachedAppsAsync(true), delayMs);
        } else {
            handler.postDelayed(cacheCleanRunnable, delayMs);
        }
    }

    /**
     * Declared after the methods that use it; fields are initialised in text order during
     * construction, and it is only read from methods that run afterwards.
     */
    private final Runnable cacheCleanRunnable = () -> cleanBackgroundCachedAppsAsync(false);

    /**
     * On the worker thread: builds a protected set, gathers installed user apps, updated system
     * apps and a few packages matched by name, adds every package of the running processes, then
     * calls killBackgroundProcesses on each one not protected. A failure for one package is
     * ignored and the loop moves on; any other failure is logged.
     */
    private void cleanBackgroundCachedAppsAsync(boolean showToast) {
        if (cleanExecutor.isShutdown()) return;
        cleanExecutor.execute(() -> {
            try {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (am == null) return;

                // Protected: this app, the core system packages and several TV system services
                // listed here, plus every input method added below.
                Set<String> protectedSet = new HashSet<>();
                protectedSet.add(getPackageName());
                protectedSet.add("android");
                protectedSet.add("com.android.systemui");
                protectedSet.add("com.google.android.tv.remote.service");
                protectedSet.add("com.google.android.katniss");
                protectedSet.add("com.google.android.gms");
                protectedSet.add("com.google.android.gsf");

                try {
                    // Every installed input method is protected, so the on-screen keyboard is not
                    // stopped.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        List<InputMethodInfo> imes = imm.getInputMethodList();
                        if (imes != null) {
                            for (InputMethodInfo ime : imes) {
                                protectedSet.add(ime.getPackageName());
                            }
                        }
                    }
                } catch (Exception ignored) {}

                Set<String> packagesToKill = new HashSet<>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> appsList = pm.getInstalledApplications(0);
                if (appsList != null) {
                    for (ApplicationInfo appInfo : appsList) {
                        String packageName = appInfo.packageName;
                        if (packageName == null) continue;
                        if (isProtectedPackage(packageName, protectedSet)) continue;

                        // A user app has FLAG_SYSTEM clear; an updated system app has
                        // FLAG_UPDATED_SYSTEM_APP set. Other system apps are only added when
                        // matched by name next.
                        boolean isUserApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
                        boolean isUpdatedSystemApp = (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                        boolean isYouTubeOrMedia = packageName.equals("com.android.tv.settings") ||
                                                   packageName.startsWith("com.google.android.youtube") ||
                                                   packageName.contains("netflix") ||
                                                   packageName.contains("amazonvideo");
                        if (isUserApp || isUpdatedSystemApp || isYouTubeOrMedia) {
                            packagesToKill.add(packageName);
                        }
                    }
                }

                try {
                    // The platform may return a reduced process list here; a failure is ignored
                    // and the installed-app candidates are still processed.
                    List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
                    if (runningApps != null) {
                        for (ActivityManager.RunningAppProcessInfo proc : runningApps) {
                            if (proc.pkgList != null) {
                                for (String pkg : proc.pkgList) {
                                    if (!isProtectedPackage(pkg, protectedSet)) {
                                        packagesToKill.add(pkg);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}

                // packagesToKill is a set, so a package found in both passes is handled once.
                for (String pkg : packagesToKill) {
                    try {
                        am.killBackgroundProcesses(pkg);
                    } catch (Exception e) {}
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in cleanBackgroundCachedAppsAsync", e);
            }
        });
    }

    /**
     * Null counts as protected. Besides the set, it protects two vendor package prefixes, any name
     * containing "inputmethod" or ".ime", and two named TV system packages.
     */
    private boolean isProtectedPackage(String packageName, Set<String> protectedSet) {
        if (packageName == null) return true;
        if (protectedSet.contains(packageName)) return true;
        if (packageName.startsWith("com.sony.dtv")) return true;
        if (packageName.startsWith("com.mediatek")) return true;
        if (packageName.contains("inputmethod") || packageName.contains(".ime")) return true;
        if (packageName.equals("com.google.android.tvrecommendations")) return true;
        if (packageName.equals("com.google.android.tvlauncher")) return true;
        return false;
    }

    /**
     * Stops the clock, rotation, cache clean and both screensaver posts; onResume re-arms the idle
     * timer through resetScreensaverIdleTimer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(cacheCleanRunnable);
        handler.removeCallbacks(timeRunnable);
        handler.removeCallbacks(wallpaperRotateRunnable);
        handler.removeCallbacks(screensaverIdleRunnable);
        handler.removeCallbacks(screensaverTickRunnable);
    }

    /**
     * Passes the level on so Glide trims its caches to match.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            Glide.get(this).trimMemory(level);
        } catch (Exception ignored) {}
    }

    /**
     * Drops Glide's whole memory cache.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Glide.get(this).clearMemory();
        } catch (Exception ignored) {}
    }

    /**
     * One observer watches the channel, preview program and watch-next tables, including
     * descendant URIs. Registers only once; any registration failure is ignored.
     */
    private void registerChannelObservers() {
        if (channelContentObserver != null) return;
        channelContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // While stopped only the flag is set; in the foreground, changes coalesce into one
                // reload 2.5 seconds after the last change.
                if (wasInBackground) {
                    channelsNeedRefresh = true;
                } else {
                    handler.removeCallbacks(channelReloadRunnable);
                    handler.postDelayed(channelReloadRunnable, 2500);
                }
            }
        };
        try {
            getContentResolver().registerContentObserver(Uri.parse("content://android.media.tv/channel"), true, channelContentObserver);
            getContentResolver().registerContentObserver(Uri.parse("content://android.media.tv/preview_program"), true, channelContentObserver);
            getContentResolver().registerContentObserver(Uri.parse("content://android.media.tv/watch_next_program"), true, channelContentObserver);
        } catch (Exception ignored) {}
    }

    /**
     * Nulls the field afterwards, so a second call does nothing.
     */
    private void unregisterChannelObservers() {
        if (channelContentObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(channelContentObserver);
            } catch (Exception ignored) {}
            channelContentObserver = null;
        }
    }

    /**
     * Broadcasts the TV initialize-programs action so apps that publish channels write them;
     * FLAG_INCLUDE_STOPPED_PACKAGES also reaches apps that have never been launched. Failures are
     * ignored.
     */
    private void triggerChannelSync() {
        try {
            Intent intent = new Intent("android.media.tv.action.INITIALIZE_PROGRAMS");
            // 0x01000000: cờ ẩn FLAG_RECEIVER_INCLUDE_BACKGROUND của hệ thống
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | 0x01000000);
            sendBroadcast(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Registers once. All four package events set both refresh flags; in the foreground apps
     * reload at once and channels after 1.5 seconds, while stopped the flags wait for onResume.
     */
    private void registerPackageReceiver() {
        if (packageReceiver != null) return;
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                String action = intent.getAction();
                Uri data = intent.getData();
                // For a "package:" data URI the scheme-specific part is the package name.
                String changedPackage = data != null ? data.getSchemeSpecificPart() : null;
                if (Intent.ACTION_PACKAGE_REMOVED.equals(action) ||
                        Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action) ||
                        Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                    PackageManager pm = getPackageManager();
                    // Channels are disabled only when the package is really gone; a change or a
                    // removal during replacement may still find it installed, and then its
                    // channels stay enabled.
                    if (changedPackage != null && appPreferences != null) {
                        if (!ChannelManager.isPackageInstalled(pm, changedPackage)) {
                            appPreferences.disableChannelsForPackage(changedPackage);
                        }
                    }
                    appsNeedRefresh = true;
                    channelsNeedRefresh = true;
                    if (!wasInBackground) {
                        loadInstalledApps();
                        handler.removeCallbacks(channelReloadRunnable);
                        handler.postDelayed(channelReloadRunnable, 1500);
                    }
                } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    appsNeedRefresh = true;
                    channelsNeedRefresh = true;
                    if (!wasInBackground) {
                        loadInstalledApps();
                        handler.removeCallbacks(channelReloadRunnable);
                        handler.postDelayed(channelReloadRunnable, 1500);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        ContextCompat.registerReceiver(this, packageReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            try {
                unregisterReceiver(packageReceiver);
            } catch (Exception ignored) {}
            packageReceiver = null;
        }
    }

    /**
     * Only request 101 is handled. A granted listings permission resyncs and reloads channels; a
     * granted storage permission reapplies a custom wallpaper file.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            boolean channelPermissionGranted = false;
            boolean storagePermissionGranted = false;
            for (int i = 0; i < permissions.length; i++) {
                if ("android.permission.READ_TV_LISTINGS".equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        channelPermissionGranted = true;
                    }
                }
                if (android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]) ||
                        android.Manifest.permission.READ_MEDIA_IMAGES.equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        storagePermissionGranted = true;
                    }
                }
            }
            if (channelPermissionGranted) {
                triggerChannelSync();
                reloadChannels();
            }
            // The file check here does not accept "builtin:" values, which are loaded from
            // resources and do not need storage access.
            if (storagePermissionGranted) {
                String customPath = appPreferences.getCustomWallpaperPath();
                if (customPath != null && !customPath.isEmpty() && new File(customPath).exists()) {
                    applyCustomWallpaper(customPath);
                }
            }
        }
    }

    /**
     * On focus gain it sets the focus area by comparing the view with the three button fields, so
     * it must run after those fields are assigned; it then scales the button to 1.18 with a small
     * lift and tints the icon. On focus loss it reverts over the same 160ms.
     */
    private void setupTopIconButton(View btnView, ImageView iconView) {
        if (btnView == null) return;

        btnView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (btnView == btnTopHdmi) lastFocusArea = FOCUS_AREA_TOP_HDMI;
                else if (btnView == btnTopWifi) lastFocusArea = FOCUS_AREA_TOP_WIFI;
                else if (btnView == btnTopSettings) lastFocusArea = FOCUS_AREA_TOP_SETTINGS;

                v.animate().scaleX(1.18f).scaleY(1.18f).translationZ(6f).setDuration(160).start();
                if (iconView != null) {
                    iconView.setColorFilter(Color.parseColor("#00E5FF"));
                }
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(160).start();
                if (iconView != null) {
                    iconView.setColorFilter(Color.parseColor("#F0FFFFFF"));
                }
            }
        });
    }

    /**
     * Tries in order: a vendor input-selection activity, the TV inputs action, input settings, a
     * key event sent through a shell command, and finally general settings. startActivity throws
     * when nothing handles an intent, which moves on to the next step.
     */
    public void openHdmiInputSelector() {
        try {
            Intent sonyIntent = new Intent();
            sonyIntent.setComponent(new ComponentName(
                    "com.sony.dtv.tvx",
                    "com.sony.dtv.tvx.inputselect.InputSelectionActivity"
            ));
            sonyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sonyIntent);
            return;
        } catch (Exception ignored) {
        }

        try {
            Intent tvInputIntent = new Intent("android.media.tv.action.VIEW_INPUTS");
            tvInputIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(tvInputIntent);
            return;
        } catch (Exception ignored) {
        }

        try {
            Intent inputIntent = new Intent("android.settings.INPUT_SETTINGS");
            inputIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(inputIntent);
            return;
        } catch (Exception ignored) {
        }

        try {
            // This step blocks the calling thread until the process exits; only exit code 0 counts
            // as success, otherwise general settings open.
            Process process = Runtime.getRuntime().exec(new String[]{"input", "keyevent", "178"});
            process.waitFor();
            if (process.exitValue() == 0) return;
        } catch (Exception ignored) {
        }

        try {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        } catch (Exception ignored) {}
    }

    /**
     * Adds NEW_TASK to the given intent and reports whether startActivity threw.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries sound settings, two TV settings components, a legacy sound action and Bluetooth
     * settings in that order; the first one that starts wins, otherwise general settings open.
     */
    public void openAudioOutputSettings() {
        Intent sound = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS);
        Intent displaySound = new Intent().setComponent(new ComponentName(
                "com.android.tv.settings",
                "com.android.tv.settings.device.displaysound.DisplaySoundActivity"
        ));
        Intent soundTv = new Intent().setComponent(new ComponentName(
                "com.android.tv.settings",
                "com.android.tv.settings.device.sound.SoundActivity"
        ));
        Intent soundComp = new Intent("com.android.settings.SOUND_SETTINGS");
        Intent bluetooth = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);

        Intent[] attempts = new Intent[]{sound, displaySound, soundTv, soundComp, bluetooth};

        for (Intent intent : attempts) {
            if (tryStartActivity(intent)) return;
        }
        openSystemSettingsDirectly();
    }

    /**
     * Falls back from Wi-Fi settings to wireless settings to general settings, each step only when
     * the previous start threw.
     */
    public void openWifiSettings() {
        try {
            Intent wifiIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            wifiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(wifiIntent);
        } catch (Exception e) {
            try {
                Intent wirelessIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                wirelessIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(wirelessIntent);
            } catch (Exception ex) {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Opens the adapter's manage-apps dialog; system settings open only when the adapter has not
     * been created.
     */
    public void openSettingsMenu() {
        if (appAdapter != null) {
            appAdapter.showManageAppsDialog();
        } else {
            openSystemSettingsDirectly();
        }
    }

    /**
     * Any failure to start settings is ignored, so the caller gets no signal.
     */
    public void openSystemSettingsDirectly() {
        try {
            Intent defaultSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
            defaultSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(defaultSettings);
        } catch (Exception ignored) {}
    }

    /**
     * Registers once. Network callbacks arrive on a system thread, so each one posts the icon
     * update to the main handler. The icon is also refreshed immediately.
     */
    private void registerNetworkCallback() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm != null && networkCallback == null) {
                networkCallback = new android.net.ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(android.net.Network network) {
                        handler.post(() -> updateWifiStatusIcon());
                    }

                    @Override
                    public void onLost(android.net.Network network) {
                        handler.post(() -> updateWifiStatusIcon());
                    }

                    @Override
                    public void onCapabilitiesChanged(android.net.Network network, android.net.NetworkCapabilities networkCapabilities) {
                        handler.post(() -> updateWifiStatusIcon());
                    }
                };

                // API 24 and above follow the default network; older versions follow any network
                // with internet capability.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    cm.registerDefaultNetworkCallback(networkCallback);
                } else {
                    android.net.NetworkRequest request = new android.net.NetworkRequest.Builder()
                            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
                    cm.registerNetworkCallback(request, networkCallback);
                }
            }
            updateWifiStatusIcon();
        } catch (Exception ignored) {}
    }

    /**
     * Online means the active network has internet capability: an Ethernet transport shows the
     * wired icon, any other transport the Wi-Fi icon, both with the normal tint. Offline shows the
     * Wi-Fi icon with the offline tint. Without a ConnectivityManager the icon is left unchanged.
     */
    private void updateWifiStatusIcon() {
        if (ivTopWifi == null || isFinishing() || isDestroyed()) return;
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                android.net.NetworkCapabilities capabilities = null;
                android.net.Network active = cm.getActiveNetwork();
                if (active != null) {
                    capabilities = cm.getNetworkCapabilities(active);
                }

                if (capabilities != null && capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        ivTopWifi.setImageResource(R.drawable.ic_top_ethernet);
                    } else {
                        ivTopWifi.setImageResource(R.drawable.ic_top_wifi);
                    }
                    ivTopWifi.setColorFilter(Color.parseColor("#F0FFFFFF"));
                } else {
                    ivTopWifi.setImageResource(R.drawable.ic_top_wifi);
                    ivTopWifi.setColorFilter(Color.parseColor("#50FFFFFF"));
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Nulls the field afterwards, so a second call does nothing.
     */
    private void unregisterNetworkCallback() {
        if (networkCallback != null) {
            try {
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                }
            } catch (Exception ignored) {}
            networkCallback = null;
        }
    }

    /**
     * Cancels running view animations so their end actions do not run later, clears every pending
     * handler message, stops the worker (shutdownNow interrupts a running task and drops queued
     * ones), then detaches the receiver, observer and network callback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (wallpaperImage != null) {
            wallpaperImage.animate().cancel();
        }
        if (heroContainer != null) {
            heroContainer.animate().cancel();
        }
        if (screensaverOverlay != null) {
            screensaverOverlay.animate().cancel();
        }
        if (screensaverClockContainer != null) {
            screensaverClockContainer.animate().cancel();
        }

        // Passing null removes every callback and message, including one-off lambdas that no field
        // refers to.
        handler.removeCallbacksAndMessages(null);
        cleanExecutor.shutdownNow();
        unregisterPackageReceiver();
        unregisterChannelObservers();
        unregisterNetworkCallback();
    }
}
