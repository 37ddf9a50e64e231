package com.renleren.common.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.renleren.common.CFApp;

import java.util.Locale;

public class LocalizationUtils {

    /** A language, by its code. */
    public static class Lang {
        public final String code;

        public Lang(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    /** Locale of a code such as "pt", "pt_BR" or "pt-br". */
    public static Locale getLocale(String code) {
        String[] parts = code.split("[-_]");
        return parts.length > 1 ? new Locale(parts[0].toLowerCase(Locale.US), parts[1].toUpperCase(Locale.US))
                : new Locale(parts[0].toLowerCase(Locale.US));
    }

    /** Makes code the default locale and the app resources' locale. */
    @SuppressWarnings("deprecation")
    public static void setSystemLanguage(String code) {
        Locale locale = getLocale(code);
        Locale.setDefault(locale);
        Resources res = CFApp.getContext().getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
