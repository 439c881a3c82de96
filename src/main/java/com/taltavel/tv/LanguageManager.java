package com.taltavel.tv;

import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Quản lý danh sách ngôn ngữ được hỗ trợ.
 * Flag là Unicode emoji cờ quốc gia, hiển thị trực tiếp trong TextView.
 */
public class LanguageManager {

    public static class LanguageItem {
        public final String code;        // Mã ngôn ngữ
        public final String flagEmoji;   // Unicode flag emoji
        public final String nativeName;  // Tên bản xứ
        public final String englishName; // Tên tiếng Anh (hiển thị phụ)

        public LanguageItem(String code, String flagEmoji, String nativeName, String englishName) {
            this.code = code;
            this.flagEmoji = flagEmoji;
            this.nativeName = nativeName;
            this.englishName = englishName;
        }

        /** Trả về chuỗi hiển thị: "🇻🇳  Tiếng Việt (Vietnamese)" */
        public String getDisplayName() {
            return flagEmoji + "  " + nativeName + " (" + englishName + ")";
        }
    }

    /** Danh sách các quốc gia/ngôn ngữ hỗ trợ; phần tử đầu tiên là mặc định khi không tìm thấy */
    public static final List<LanguageItem> SUPPORTED_LANGUAGES = new ArrayList<>();

    static {
        // Order matters: the first entry is what getLanguageItem returns for a null or unknown
        // code. Codes use the Android resource-qualifier form, so Traditional Chinese is "zh-rTW",
        // not "zh-TW".
        SUPPORTED_LANGUAGES.add(new LanguageItem("vi",    "🇻🇳", "Tiếng Việt",       "Vietnamese"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("en",    "🇺🇸", "English",          "English"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("zh",    "🇨🇳", "简体中文",          "Chinese Simplified"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("zh-rTW", "🇹🇼", "繁體中文",         "Chinese Traditional"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("ja",    "🇯🇵", "日本語",            "Japanese"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("ko",    "🇰🇷", "한국어",            "Korean"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("es",    "🇪🇸", "Español",          "Spanish"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("fr",    "🇫🇷", "Français",         "French"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("de",    "🇩🇪", "Deutsch",          "German"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("it",    "🇮🇹", "Italiano",         "Italian"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("pt",    "🇵🇹", "Português",        "Portuguese"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("ru",    "🇷🇺", "Русский",          "Russian"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("th",    "🇹🇭", "ภาษาไทย",          "Thai"));
        // Indonesian is stored as "in", the legacy code Java reports for Indonesian, rather than
        // "id".
        SUPPORTED_LANGUAGES.add(new LanguageItem("in",    "🇮🇩", "Bahasa Indonesia",   "Indonesian"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("ms",    "🇲🇾", "Bahasa Melayu",     "Malay"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("hi",    "🇮🇳", "हिन्दी",           "Hindi"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("ar",    "🇸🇦", "العربية",          "Arabic"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("tr",    "🇹🇷", "Türkçe",           "Turkish"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("nl",    "🇳🇱", "Nederlands",       "Dutch"));
        SUPPORTED_LANGUAGES.add(new LanguageItem("pl",    "🇵🇱", "Polski",           "Polish"));
    }

    /** Tìm LanguageItem theo code. Trả về item đầu tiên nếu không tìm thấy. */
    public static LanguageItem getLanguageItem(String code) {
        if (code == null) return SUPPORTED_LANGUAGES.get(0);
        for (LanguageItem item : SUPPORTED_LANGUAGES) {
            if (item.code.equalsIgnoreCase(code)) return item;
        }
        return SUPPORTED_LANGUAGES.get(0);
    }

    /**
     * Trả về chuỗi hiển thị cho ngôn ngữ đã chọn.
     * Ví dụ: "🇻🇳 Tiếng Việt" hoặc "🇺🇸 English"
     */
    public static String getLanguageDisplayName(String code) {
        LanguageItem item = getLanguageItem(code);
        if (item == null) return code;
        return item.flagEmoji + " " + item.nativeName;
    }

    /** Kiểm tra xem code có trong danh sách hỗ trợ không. */
    public static boolean isSupported(String code) {
        if (code == null) return false;
        for (LanguageItem item : SUPPORTED_LANGUAGES) {
            if (item.code.equalsIgnoreCase(code)) return true;
        }
        return false;
    }

    /**
     * Trả về code ngôn ngữ mặc định dựa trên ngôn ngữ hệ thống.
     * Nếu không khớp với bất kỳ ngôn ngữ hỗ trợ nào, fallback về "en".
     */
    public static String getDefaultLanguageCode() {
        // Resources.getSystem() reads the device configuration, not the app's, so a locale set
        // through LocaleHelper.wrap does not affect this result.
        Locale systemLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);

        if (systemLocale != null) {
            // Locale.ROOT keeps lowercasing independent of the current default locale, for example
            // under Turkish dotless-i rules.
            String lang = systemLocale.getLanguage().toLowerCase(Locale.ROOT);
            String script = systemLocale.getScript();
            String country = systemLocale.getCountry();

            // Region or script decides the Chinese variant. zh-TW, zh-HK, zh-MO and zh-Hant-SG
            // give "zh-rTW"; zh-CN or a bare "zh" gives "zh".
            if ("zh".equals(lang)) {
                if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country)
                    || "MO".equalsIgnoreCase(country) || "Hant".equalsIgnoreCase(script)) {
                    return "zh-rTW";
                }
                return "zh";
            }

            // Both the modern "id" and legacy "in" forms map to the stored "in" code.
            if ("id".equals(lang) || "in".equals(lang)) return "in";

            if (isSupported(lang)) return lang;
        }

        // This differs from getLanguageItem's fallback, which is the first list entry ("vi"), not
        // "en".
        return "en";
    }

    /**
     * Converts a stored language code to a Java Locale. Empty or null codes map to English;
     * "zh-rTW" maps to Traditional Chinese, "zh" to Simplified Chinese, and "in"/"vi"
     * get their Indonesian/Vietnamese regions.
     */
    public static Locale getLocaleFromCode(String code) {
        if (code == null || code.isEmpty()) return Locale.ENGLISH;

        if ("zh-rTW".equalsIgnoreCase(code)) return Locale.TRADITIONAL_CHINESE;
        if ("zh".equalsIgnoreCase(code)) return Locale.SIMPLIFIED_CHINESE;

        // These codes get an explicit region, so "in" becomes in-ID and "vi" becomes vi-VN.
        if ("in".equalsIgnoreCase(code)) return new Locale.Builder().setLanguage("in").setRegion("ID").build();
        if ("vi".equalsIgnoreCase(code)) return new Locale.Builder().setLanguage("vi").setRegion("VN").build();

        // Locale.Builder throws IllformedLocaleException when the code is not a well-formed
        // language subtag (2 to 8 letters), for example "x" or "en_US".
        return new Locale.Builder().setLanguage(code).build();
    }
}
