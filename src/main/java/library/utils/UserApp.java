/*
 * Application class that stores itself as a static context on creation and then applies the saved
 * language. The static helpers read that context, so they work only after onCreate has run. The
 * locale helpers report the current resource locale as language_COUNTRY.
 */
package library.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class UserApp extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static String getStringById(int resId) {
        return getAppContext().getString(resId);
    }

    public static Locale getLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N the configuration holds a list of locales, and its first entry is the
            // primary one.
            return getAppContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            return getAppContext().getResources().getConfiguration().locale;
        }
    }

    public static String getLocaleName() {
        Locale locale = getLocale();
        // Example: Portuguese in Brazil gives "pt_BR". A locale with no country, such as one built
        // by applyLanguage from the bare code "pt", gives "pt_", so isPortuguese returns false.
        return locale.getLanguage().toLowerCase().trim() + "_" + locale.getCountry().toUpperCase().trim();
    }

    public static boolean isPortuguese() {
        return getLocaleName().equals("pt_BR");
    }

    /**
     * Makes the language stored by the language screen the app's locale; "all", or none chosen, is
     * the device's own.
     */
    public static void applyLanguage(Context context) {
        String code = new SessionManager(context).getLanguageCode();
        Locale locale = code.isEmpty() || code.equals("all") ? Resources.getSystem().getConfiguration().locale : new Locale(code);
        // Setting the default as well as the configuration makes String.format and resource
        // lookups follow the same language.
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so the static helpers and class fields such as
        // GcmBroadcaster.SENDER_ID can read resources.
        appContext = this;
        applyLanguage(this);
    }
}
