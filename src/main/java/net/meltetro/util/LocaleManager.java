package net.meltetro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Applies the language the user picked (stored as defaultLanguageCode and
 * defaultLanguageCountryCode in xunPreferences) to a context.
 */
public class LocaleManager {

    public static Context setLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String languageCode = prefs.getString("defaultLanguageCode", "en");
        String countryCode = prefs.getString("defaultLanguageCountryCode", "");

        Locale locale = new Locale(languageCode, countryCode);
        Locale.setDefault(locale);

        // The context's own resources are updated too, for callers that keep using it (the
        // application on a configuration change).
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        }
        return context;
    }
}
