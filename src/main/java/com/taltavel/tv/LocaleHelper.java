package com.taltavel.tv;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Dùng ở attachBaseContext() để wrap Context với đúng locale
 * đã được lưu, KHÔNG phụ thuộc vào getResources().updateConfiguration().
 */
public class LocaleHelper {

    /**
     * Wrap context với locale của langCode, dùng ở attachBaseContext.
     * Phương pháp này tạo configuration từ resources hiện tại rồi chỉ override
     * locale.
     */
    public static Context wrap(Context context, String langCode) {
        // Besides building a configuration, this also changes the process-wide default Locale, so
        // date and number formatting match the UI language.
        Locale locale = LanguageManager.getLocaleFromCode(langCode);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        // Copying the configuration leaves the original context's resources untouched; only the
        // returned context carries the new locale.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);

        // LocaleList exists only from API 24. Below that, setLocale alone decides resource lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
        }

        // The caller must use the returned context, because the passed-in context is not modified.
        return context.createConfigurationContext(config);
    }

    /**
     * Áp dụng locale vào Locale.setDefault() và LocaleList mặc định.
     */
    public static void applyLocale(Context context, String langCode) {
        Locale locale = LanguageManager.getLocaleFromCode(langCode);
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.setDefault(new LocaleList(locale));
        }
    }
}
