/*
 * Checks a remote README for the highest-numbered TaltavelTV APK filename, compares it with the
 * installed version, and drives the update dialogs, the APK download and the hand-off to the
 * system installer. Network work for both the check and the download runs on one shared
 * single-thread executor, and results come back to the UI thread through a main-looper handler.
 * The usual path is checkPeriodic or checkManual, then checkUpdateAsync, then showUpdateDialog,
 * then startDownload, then installApk. Between calls, AppPreferences holds the last check time,
 * the latest detected version and the skipped version.
 */
package com.taltavel.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UpdateManager - 检查和管理应用更新。
 *
 * 通过比较当前版本与下载页 README 中引用的最新版本来检查更新，
 * 并提供引导式 APK 下载 + 安装流程。
 */
public class UpdateManager {

    /**
     * Log tag used by the warning and error logs in the check, download and install paths.
     */
    private static final String TAG = "UpdateManager";

    /** README 中引用的 APK 文件的基础下载 URL。 */
    public static final String BASE_DOWNLOAD_URL = System.getProperty("taltavel.downloads", "https://updates.example/downloads/");

    /** README 文件 URL —— 应包含 TaltavelTV-x.y.z.apk 或 taltavelTV-x.y.z.apk 的引用。 */
    public static final String README_URL = BASE_DOWNLOAD_URL + "README.md";

    /** 后台自动检查的时间间隔（毫秒）—— 7 天。 */
    public static final long CHECK_INTERVAL_MS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * One worker thread, so README fetches and APK downloads queue behind each other and never
     * overlap; a long download delays the callback of any check queued after it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; every callback and UI change from the worker is posted here so it
     * runs on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 更新检查结果的数据类。 */
    public static class UpdateInfo {
        /**
         * Version text captured from the filename, e.g. "1.5.0" for "TaltavelTV-1.5.0.apk".
         */
        public final String version;
        /**
         * BASE_DOWNLOAD_URL with the filename appended directly, with no separator added.
         */
        public final String downloadUrl;
        /**
         * Whole matched filename, also used as the local file name for the download.
         */
        public final String filename;

        public UpdateInfo(String version, String downloadUrl, String filename) {
            this.version = version;
            this.downloadUrl = downloadUrl;
            this.filename = filename;
        }
    }

    /** 异步更新检查的回调接口。 */
    public interface UpdateCheckCallback {
        /** 在主线程上调用。
         *  @param info    解析的更新信息，或 {@code null}（如果无检测到）
         *  @param hasUpdate 当远程版本比当前版本更新时为 {@code true}
         *  @param error   错误消息（失败时），成功时为 {@code null} */
        void onResult(UpdateInfo info, boolean hasUpdate, String error);
    }

    // -----------------------------------------------------------------------
    //  版本获取
    // -----------------------------------------------------------------------

    /** 从包管理器获取当前应用版本。 */
    public static String getCurrentVersionName(Context context) {
        // Returns the installed package's versionName; any exception from the package lookup
        // yields the fixed fallback string instead.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return "1.4.0";
        }
    }

    /**
     * 比较版本字符串（例如 "1.4.0" vs "1.2.0"）。
     * @return 如果 v1 > v2 返回正数，如果 v1 < v2 返回负数，如果相等返回 0。
     */
    public static int compareVersions(String v1, String v2) {
        // A null version sorts below any non-null one, and two nulls are equal.
        if (v1 == null && v2 == null) return 0;
        if (v1 == null) return -1;
        if (v2 == null) return 1;

        // Strip leading 'v' or 'V' if present
        v1 = v1.replaceFirst("^[vV]", "").trim();
        // Both sides lose one leading 'v' or 'V' and surrounding whitespace, so "v1.2" and "1.2"
        // compare equal.
        v2 = v2.replaceFirst("^[vV]", "").trim();

        // Splits on literal dots; the regex escape is needed because split takes a pattern.
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        // A missing trailing part counts as zero, so "1.2" equals "1.2.0" while "1.2.1" is
        // greater.
        int len = Math.max(p1.length, p2.length);

        for (int i = 0; i < len; i++) {
            int n1 = 0, n2 = 0;
            if (i < p1.length) {
                // Non-digits are removed before parsing, so "3-beta" reads as 3; an empty or
                // int-overflowing part stays 0. Parts compare numerically: "1.4.0" vs "1.10"
                // compares 1 with 1, then 4 with 10, giving a negative result.
                try { n1 = Integer.parseInt(p1[i].replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
            }
            if (i < p2.length) {
                try { n2 = Integer.parseInt(p2[i].replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
            }
            if (n1 != n2) {
                // The first differing part decides the sign; equal parts move on to the next
                // index.
                return Integer.compare(n1, n2);
            }
        }
        return 0;
    }

    // -----------------------------------------------------------------------
    //  README 检查
    // -----------------------------------------------------------------------

    /**
     * 从 README URL 异步检查更新。
     * 在后台线程上获取 README，解析最新的 APK 版本，
     * 并在主线程上返回结果。
     */
    public static void checkUpdateAsync(Context context, UpdateCheckCallback callback) {
        // The whole check runs on the shared worker, and each path posts one onResult to the main
        // thread: a non-200 status, no match, success, or an exception.
        executor.execute(() -> {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(README_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Ten-second connect and read timeouts; a timeout throws, lands in the catch below
                // and is reported as the error string.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("User-Agent", "TaltavelTV-Updater");
                urlConnection.connect();

                int code = urlConnection.getResponseCode();
                // Any status other than 200 is reported as "HTTP " plus the code, with null info
                // and hasUpdate false.
                if (code != 200) {
                    mainHandler.post(() -> callback.onResult(null, false, "HTTP " + code));
                    return;
                }

                String latestVersion = null;
                String latestFilename = null;
                // Try-with-resources closes the stream before the connection is disconnected in
                // the finally block.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()))) {
                    String line;
                    // The name must contain at least two numeric parts, so "TaltavelTV-2.apk" is
                    // not matched. The first letters of "Taltavel" and "TV" may be either case.
                    Pattern pattern = Pattern.compile(
                            "[Tt]altavel[Tt][Vv]-([0-9]+(?:\\.[0-9]+)+)\\.apk");

                    // Only the first match of each line is considered
                    while ((line = reader.readLine()) != null) {
                        // Only one find per line, so for a line naming "TaltavelTV-1.5.0.apk" and
                        // then "TaltavelTV-1.4.2.apk" only 1.5.0 is seen.
                        Matcher m = pattern.matcher(line);
                        if (m.find()) {
                            String ver = m.group(1);
                            String fname = m.group(0);
                            // Keeps the highest version across all lines. Only a strictly greater
                            // version replaces the current pick, so on equal versions the first
                            // filename seen wins.
                            if (latestVersion == null || compareVersions(ver, latestVersion) > 0) {
                                latestVersion = ver;
                                latestFilename = fname;
                            }
                        }
                    }
                }

                // A README with no matching name is reported as an error string, not as "no
                // update".
                if (latestVersion == null || latestFilename == null) {
                    mainHandler.post(() ->
                        callback.onResult(null, false, "No release found in README"));
                    return;
                }

                // Runs on the worker thread; both callers pass the application context, so no
                // activity is touched here.
                String current = getCurrentVersionName(context);
                // True only when the remote version is strictly newer. An equal or older remote
                // still returns info, but with hasUpdate false.
                boolean hasUpdate = compareVersions(latestVersion, current) > 0;

                // The download URL is built from the same base as the README, so the README must
                // name files that sit beside it.
                String downloadUrl = BASE_DOWNLOAD_URL + latestFilename;
                UpdateInfo info = new UpdateInfo(latestVersion, downloadUrl, latestFilename);
                mainHandler.post(() ->
                    callback.onResult(info, hasUpdate, null));

            } catch (final Exception e) {
                // Network, parsing and stream failures all end here; the exception message becomes
                // the error argument.
                Log.w(TAG, "Failed to check update: " + e.getMessage());
                mainHandler.post(() ->
                    callback.onResult(null, false, e.getMessage()));
            } finally {
                // Disconnect runs on every path, including the early returns after posting a
                // result.
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    // -----------------------------------------------------------------------
    //  定期自动检查（在 Activity 中根据 CHECK_INTERVAL_MS 调用）
    // -----------------------------------------------------------------------

    /**
     * 执行定期自动检查，仅当自上次检查以来已超过 CHECK_INTERVAL_MS。
     */
    public static void checkPeriodic(Activity activity) {
        // Skips the check for a null, finishing or destroyed activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // The weak reference keeps the pending callback from holding the activity alive, while the
        // background work uses only the application context.
        final WeakReference<Activity> actRef = new WeakReference<>(activity);
        final Context appCtx = activity.getApplicationContext();
        final AppPreferences prefs = new AppPreferences(appCtx);

        // Throttle: with the seven-day interval, a call three days after the stored time returns
        // here without any network request.
        long lastCheck = prefs.getLastUpdateCheckTime();
        long now = System.currentTimeMillis();
        if (now - lastCheck < CHECK_INTERVAL_MS) {
            return;
        }

        // The time is captured before the async call, so the stored value is when the check
        // started, not when it finished.
        checkUpdateAsync(appCtx, (info, hasUpdate, error) -> {
            Activity act = actRef.get();
            // If the activity has gone, nothing is stored, so the check time is not advanced and
            // the next call retries.
            if (act == null || act.isFinishing() || act.isDestroyed()) return;

            // Stored even after an error, so a failed check also waits the full interval before
            // the next automatic attempt.
            prefs.setLastUpdateCheckTime(now);

            if (hasUpdate && info != null) {
                prefs.setLatestDetectedVersion(info.version);
                String skippedVersion = prefs.getSkippedVersion();
                // The skip match ignores case. A skipped version suppresses only this automatic
                // dialog; checkManual shows the dialog regardless.
                if (!info.version.equalsIgnoreCase(skippedVersion)) {
                    showUpdateDialog(act, info, null);
                }
            } else {
                // Reached on errors, on an equal or older remote and on null info; an empty string
                // clears the detected version.
                prefs.setLatestDetectedVersion("");
            }
        });
    }

    // -----------------------------------------------------------------------
    //  手动检查（从菜单按钮调用）
    // -----------------------------------------------------------------------

    /**
     * 执行手动更新检查 —— 显示 Toast，始终显示结果
     * （无论版本是否更新）。
     *
     * @param activity     父 Activity（用于 UI 操作）
     * @param settingsDialog 原始设置对话框（显示更新对话框时隐藏，关闭后再显示）
     * @param onFinish     完成时可选的回调（例如恢复焦点）
     */
    public static void checkManual(Activity activity, AlertDialog settingsDialog,
                                    Runnable onFinish) {
        // Same guard as the periodic check; no toast is shown for a dead activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        final WeakReference<Activity> actRef = new WeakReference<>(activity);
        final Context appCtx = activity.getApplicationContext();
        final AppPreferences prefs = new AppPreferences(appCtx);

        // Show checking toast
        Toast.makeText(activity, activity.getString(R.string.toast_checking_update),
                Toast.LENGTH_SHORT).show();

        // The "checking" toast appears before the request. The callback then picks one of three
        // outcomes: failure toast, update dialog, or already-latest toast.
        checkUpdateAsync(appCtx, (info, hasUpdate, error) -> {
            Activity act = actRef.get();
            if (act == null || act.isFinishing() || act.isDestroyed()) return;

            // Manual checks also reset the periodic timer, using the completion time rather than
            // the start time.
            prefs.setLastUpdateCheckTime(System.currentTimeMillis());

            // Errors are checked first, and in that branch the detected version is left unchanged.
            if (error != null) {
                Toast.makeText(act, act.getString(R.string.toast_update_check_failed),
                        Toast.LENGTH_SHORT).show();
            } else if (hasUpdate && info != null) {
                prefs.setLatestDetectedVersion(info.version);
                // The skipped version is not consulted here. The settings dialog is passed so it
                // is hidden while the update dialog is open.
                showUpdateDialog(act, info, settingsDialog);
            } else {
                prefs.setLatestDetectedVersion("");
                // Shown both when the remote version equals the current one and when it is older.
                String current = getCurrentVersionName(act);
                Toast.makeText(act,
                        String.format(act.getString(R.string.toast_already_latest), current),
                        Toast.LENGTH_SHORT).show();
            }

            // Runs after any of the three outcomes, but not when the activity has gone, because of
            // the early return above.
            if (onFinish != null) {
                onFinish.run();
            }
        });
    }

    // -----------------------------------------------------------------------
    //  安装权限检查
    // -----------------------------------------------------------------------

    /** 如果应用有权限安装未知来源 APK（Android 8.0+）或在旧版本上则返回 true。 */
    public static boolean canInstallPackage(Context context) {
        // A null context is treated as allowed.
        if (context == null) return true;
        // From API 26 the package manager decides; older releases always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /** 打开系统"安装未知来源应用"设置页面。 */
    public static void openUnknownSourcesSettings(Activity activity) {
        if (activity == null) return;
        // Each failure falls through to a broader settings screen, and a failure of the last one
        // is silently dropped.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The "package:" URI targets this app's own toggle on the unknown-sources screen.
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            } else {
                // On Android < 8, open security settings instead of per-app
                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            }
        } catch (Exception e) {
            // Fallback: try the install permissions screen without a package
            try {
                // Without a data URI the generic list of apps allowed to install is opened.
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
            } catch (Exception ignored1) {
                // Last resort: open security settings
                try {
                    activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                } catch (Exception ignored2) {}
            }
        }
    }

    /**
     * 显示带有"授予权限"按钮的权限对话框。
     * 使用自定义 dialog_permission_install 布局以获得更好的 TV 焦点支持。
     */
    public static void showInstallPermissionDialog(Activity activity, Runnable onGranted) {
        // Shows nothing for a null, finishing or destroyed activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // Built from a custom layout; the transparent window background lets the layout draw its
        // own background and shape.
        AlertDialog dlg = new AlertDialog.Builder(activity).create();
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_permission_install, null);
        dlg.setView(v);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // Both buttons are optional lookups; a missing view just leaves that action unwired.
        final TextView btnCancel = v.findViewById(R.id.btn_permission_cancel);
        final TextView btnGrant = v.findViewById(R.id.btn_permission_grant);

        if (btnCancel != null) {
            btnCancel.setOnClickListener(x -> dlg.dismiss());
        }

        if (btnGrant != null) {
            btnGrant.setOnClickListener(x -> {
                dlg.dismiss();
                // The dialog is dismissed before the system settings screen opens, so its dismiss
                // listener restores focus first.
                openUnknownSourcesSettings(activity);
            });
        }

        // Runs for every way the dialog closes: cancel, grant, or back.
        dlg.setOnDismissListener(x -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).restoreLastFocus();
            }
        });

        dlg.show();

        // Auto-focus Grant button for TV remote users
        if (btnGrant != null) {
            // Focus is requested in a later main-loop pass, after show has attached the views;
            // requestFocusFromTouch also works when the device is in touch mode.
            btnGrant.post(() -> {
                btnGrant.requestFocus();
                btnGrant.requestFocusFromTouch();
            });
        }
    }

    // -----------------------------------------------------------------------
    //  更新可用对话框
    // -----------------------------------------------------------------------

    /**
     * 显示更新可用对话框，包含版本对比和三个操作按钮。
     *
     * @param activity   父 Activity
     * @param info       要显示的更新信息
     * @param hostDialog 父设置对话框（隐藏后再显示）
     */
    public static void showUpdateDialog(Activity activity, UpdateInfo info,
                                         AlertDialog hostDialog) {
        // Shows nothing for a null, finishing or destroyed activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // Hide the host settings dialog while the update dialog is shown;
        // it is shown again via onDismissListener.
        if (hostDialog != null) {
            // hide keeps the host dialog alive so the dismiss listener below can show it again;
            // errors are ignored.
            try { hostDialog.hide(); } catch (Exception ignored) {}
        }

        AlertDialog dlg = new AlertDialog.Builder(activity).create();
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_update_available, null);
        dlg.setView(v);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        final TextView tvTitle = v.findViewById(R.id.tv_update_title);
        final TextView tvMsg = v.findViewById(R.id.tv_update_msg);
        final TextView btnUpdate = v.findViewById(R.id.btn_update_now);
        final TextView btnSkip = v.findViewById(R.id.btn_skip_version);
        final TextView btnClose = v.findViewById(R.id.btn_update_close);

        // The message is formatted with the new version first and the current version second.
        String currentVer = getCurrentVersionName(activity);

        if (tvMsg != null) {
            tvMsg.setText(String.format(activity.getString(R.string.update_dialog_msg),
                    info.version, currentVer));
        }

        // Without install permission, the permission dialog opens on top and the update dialog
        // stays up. Otherwise both dialogs close and the download starts.
        if (btnUpdate != null) {
            btnUpdate.setOnClickListener(x -> {
                // Check install permission
                if (!canInstallPackage(activity)) {
                    // Show explanation and "Grant Permission" button
                    showInstallPermissionDialog(activity, () -> {
                        dlg.dismiss();
                        if (hostDialog != null && hostDialog.isShowing()) {
                            hostDialog.dismiss();
                        }
                        startDownload(activity, info);
                    });
                    return;
                }

                // The update dialog closes first. The host is then dismissed only if it is still
                // showing, and the download dialog opens last.
                dlg.dismiss();
                if (hostDialog != null && hostDialog.isShowing()) {
                    hostDialog.dismiss();
                }
                startDownload(activity, info);
            });
        }

        if (btnSkip != null) {
            btnSkip.setOnClickListener(x -> {
                // Saves this version as skipped, which makes checkPeriodic stop showing it; a
                // newer version string will show again.
                new AppPreferences(activity).setSkippedVersion(info.version);
                dlg.dismiss();
            });
        }

        if (btnClose != null) {
            btnClose.setOnClickListener(x -> dlg.dismiss());
        }

        // Runs on every dismissal. If there is a host and the activity is alive, the host is shown
        // again; otherwise focus goes back through MainActivity.
        dlg.setOnDismissListener(x -> {
            // Show the host settings dialog again; otherwise restore focus
            try {
                if (hostDialog != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    hostDialog.show();
                    return;
                }
            } catch (Exception ignored) {}
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).restoreLastFocus();
            }
        });

        dlg.show();

        // Set focus to the first button
        if (btnUpdate != null) {
            // Puts remote focus on the Update button after the dialog is laid out, as in the
            // permission dialog.
            btnUpdate.post(() -> {
                btnUpdate.requestFocus();
                btnUpdate.requestFocusFromTouch();
            });
        }
    }

    // -----------------------------------------------------------------------
    //  下载 + 安装流程
    // -----------------------------------------------------------------------

    /**
     * 开始下载 APK，显示进度，完成后提供安装按钮。
     * 下载到 getExternalFilesDir(DIRECTORY_DOWNLOADS)，不可用时下载到内部 files/updates/
     */
    public static void startDownload(Activity activity, UpdateInfo info) {
        // Starts nothing for a null, finishing or destroyed activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        AlertDialog progressDialog = new AlertDialog.Builder(activity).create();
        // Back and outside taps cannot close it, so only the Cancel or Close button ends it.
        progressDialog.setCancelable(false);
        View dv = LayoutInflater.from(activity).inflate(R.layout.dialog_download_progress, null);
        progressDialog.setView(dv);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        final TextView tvTitle = dv.findViewById(R.id.tv_download_title);
        final TextView tvMsg = dv.findViewById(R.id.tv_download_msg);
        final ProgressBar progressBar = dv.findViewById(R.id.pb_download);
        final TextView tvStatus = dv.findViewById(R.id.tv_download_status);
        final TextView btnCancel = dv.findViewById(R.id.btn_download_cancel);
        final TextView btnInstall = dv.findViewById(R.id.btn_download_install);

        if (tvMsg != null) {
            tvMsg.setText(String.format(activity.getString(R.string.downloading_update_msg),
                    info.version));
        }

        // Restore focus when the progress dialog is dismissed
        progressDialog.setOnDismissListener(x -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).restoreLastFocus();
            }
        });

        progressDialog.show();

        // Determine download directory — external files dir
        File downloadDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable, and then the
        // internal files/updates directory is used.
        if (downloadDir == null) {
            downloadDir = new File(activity.getFilesDir(), "updates");
        }
        // The directory is created on demand before the file path is built.
        if (!downloadDir.exists()) downloadDir.mkdirs();

        File apkFile = new File(downloadDir, info.filename);
        // An old file with the same name is removed so the download always writes a fresh file.
        if (apkFile.exists()) apkFile.delete();

        // Track cancellation
        final boolean[] cancelled = {false};

        // The one-element array lets the UI-thread click handler set a flag that the worker loop
        // reads once per buffer.
        btnCancel.setOnClickListener(x -> {
            cancelled[0] = true;
            progressDialog.dismiss();
        });

        // Queued on the same single worker as update checks, so it waits for any check already
        // running.
        executor.execute(() -> {
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(info.downloadUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Fifteen-second connect and thirty-second per-read timeouts; a stalled transfer
                // throws and takes the failure path.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestProperty("User-Agent", "TaltavelTV-Downloader");
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                // A non-200 status is thrown, so it shares the error toast and cleanup below.
                if (responseCode != 200) {
                    throw new Exception("HTTP " + responseCode);
                }

                // getContentLength returns -1 when the length is unknown; then progress stays 0
                // and only the downloaded megabytes are shown.
                long totalBytes = urlConnection.getContentLength();
                in = new BufferedInputStream(urlConnection.getInputStream());
                out = new FileOutputStream(apkFile);

                // Reads and writes in 8 KB chunks.
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                int bytesRead;

                long lastProgressUpdate = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    // On cancel the streams close and the partial file is deleted with no UI
                    // update; the click handler has already dismissed the dialog.
                    if (cancelled[0]) {
                        out.close();
                        in.close();
                        apkFile.delete();
                        return;
                    }

                    downloaded += bytesRead;
                    out.write(buffer, 0, bytesRead);

                    // Update progress at most every 100ms
                    long now = System.currentTimeMillis();
                    // Posts at most about ten updates a second, plus the final chunk when
                    // downloaded equals totalBytes. Example: 5,242,880 of 20,971,520 bytes gives
                    // 25 and "5.0 MB / 20.0 MB (25%)".
                    if (now - lastProgressUpdate > 100 || downloaded == totalBytes) {
                        lastProgressUpdate = now;
                        // The 100L factor makes the multiplication run in long arithmetic.
                        final int progress = totalBytes > 0
                                ? (int) (100L * downloaded / totalBytes) : 0;
                        final String sizeStr = totalBytes > 0
                                ? String.format(Locale.US, "%.1f MB / %.1f MB (%d%%)",
                                    downloaded / (1024.0 * 1024.0),
                                    totalBytes / (1024.0 * 1024.0),
                                    progress)
                                : String.format(Locale.US, "%.1f MB",
                                    downloaded / (1024.0 * 1024.0));

                        mainHandler.post(() -> {
                            // Each post rechecks the activity and whether the dialog is still
                            // showing, since the user may have cancelled or left meanwhile.
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            try {
                                if (progressDialog.isShowing()) {
                                    progressBar.setProgress(progress);
                                    tvStatus.setText(sizeStr);
                                }
                            } catch (Exception ignored) {}
                        });
                    }
                }

                // Flushed and closed before the completion post, so the file is complete when
                // Install becomes available.
                out.flush();
                out.close();
                in.close();
                urlConnection.disconnect();

                // Download complete — update UI
                mainHandler.post(() -> {
                    // Completion changes the UI only while the dialog is showing: the title and
                    // message change, Cancel becomes Close, and Install appears with focus.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        if (progressDialog.isShowing()) {
                            tvTitle.setText(R.string.download_complete_title);
                            tvMsg.setText(R.string.download_complete_msg);
                            progressBar.setProgress(100);
                            tvStatus.setText("100%");
                            btnCancel.setText(R.string.btn_close);
                            btnInstall.setVisibility(View.VISIBLE);
                            btnInstall.requestFocus();
                            btnInstall.requestFocusFromTouch();

                            // Install dismisses the progress dialog and then calls installApk,
                            // which checks install permission again.
                            btnInstall.setOnClickListener(y -> {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception ignored) {}
                                installApk(activity, apkFile);
                            });
                        }
                    } catch (Exception ignored) {}
                });

            } catch (final Exception e) {
                // Logged with the stack trace; the toast below shows only the message.
                Log.e(TAG, "Download failed: " + e.getMessage(), e);
                mainHandler.post(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ignored) {}

                    // The failure toast formats download_failed_msg with the exception message and
                    // stays up longer than the progress toasts.
                    Toast.makeText(activity,
                            String.format(activity.getString(R.string.download_failed_msg),
                                    e.getMessage()),
                            Toast.LENGTH_LONG).show();
                });

                // Clean up partial file
                if (apkFile.exists()) apkFile.delete();

            } finally {
                // Closes the streams and disconnects on every path, including the early return
                // after cancel.
                if (in != null) { try { in.close(); } catch (Exception ignored) {} }
                if (out != null) { try { out.close(); } catch (Exception ignored) {} }
                if (urlConnection != null) {
                    try { urlConnection.disconnect(); } catch (Exception ignored) {}
                }
            }
        });
    }

    // -----------------------------------------------------------------------
    //  APK 安装
    // -----------------------------------------------------------------------

    /** 安装 APK 文件。缺少安装未知来源权限时先显示权限对话框，并为系统安装器授予 URI 读取权限。 */
    public static void installApk(Activity activity, File apkFile) {
        // Does nothing when the file is absent, e.g. after a cancel or a failed download removed
        // it.
        if (activity == null || apkFile == null || !apkFile.exists()) return;

        // Check install permission before launching installer
        if (!canInstallPackage(activity)) {
            // Without permission, the permission dialog is shown and the installer is not started
            // on this call.
            showInstallPermissionDialog(activity, () -> installApk(activity, apkFile));
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK starts the installer in its own task, and the read-grant flag lets it open
            // the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The authority is the package name plus ".fileprovider"; getUriForFile throws when
            // the file is outside the provider's configured paths, and the catch below handles
            // that.
            Uri apkUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile);

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            // Grant read permission to all apps that can handle this intent
            PackageManager pm = activity.getPackageManager();
            // Besides the intent flag, read access is granted explicitly to each package whose
            // activity resolves this intent.
            for (ResolveInfo ri : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                activity.grantUriPermission(ri.activityInfo.packageName, apkUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            activity.startActivity(intent);
        } catch (Exception e) {
            // Any failure to build the URI or start the installer is logged and shown in a long
            // toast with the raw message.
            Log.e(TAG, "Failed to launch installer: " + e.getMessage(), e);
            Toast.makeText(activity, "Cannot launch installer: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }
}
