/*
 * Holds one launchable app: its package, class, launch intent and banner, which are fixed once
 * built, and a display label that starts as the original label. It also keeps an icon that can be
 * replaced or loaded lazily, and per-app style and banner URL that start as "default" and "".
 * These are the same fallbacks AppPreferences returns when nothing is stored.
 */
package com.taltavel.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class AppInfo {
    public final String packageName;
    public final String className;
    public final String originalLabel;
    public String label;       // Modifiable
    public final Drawable banner;
    public Drawable icon;
    public String customStyle;
    public String customBannerUrl;
    public final Intent launchIntent;

    public AppInfo(String packageName, String className, String originalLabel, Drawable banner, Drawable icon, Intent launchIntent) {
        this.packageName = packageName;
        this.className = className;
        this.originalLabel = originalLabel;
        this.label = originalLabel;
        this.banner = banner;
        this.icon = icon;
        this.customStyle = "default";
        this.customBannerUrl = "";
        this.launchIntent = launchIntent;
    }

    /**
     * A loaded icon is cached in the field, so later calls skip the lookup. A null context returns
     * null, and the system default icon is returned without caching, so a failed or empty package
     * is looked up again on every call.
     */
    public Drawable getOrLoadIcon(Context context) {
        if (icon != null) return icon;
        if (context == null) return null;
        if (packageName != null && !packageName.isEmpty()) {
            try {
                icon = context.getPackageManager().getApplicationIcon(packageName);
                return icon;
            } catch (Exception ignored) {}
        }
        // Fall back to the system default app icon
        return ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
    }
}
