package library.utils;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Holds the application context in a static field for code that has no Context of its own. It is
 * null until onCreate runs.
 */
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
            // From Android N, the first locale in the list is the primary one.
            return getAppContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            return getAppContext().getResources().getConfiguration().locale;
        }
    }

    public static String getLocaleName() {
        Locale locale = getLocale();
        // Example: language "pt" and country "br" give "pt_BR". With no country the result is
        // "pt_".
        return locale.getLanguage().toLowerCase().trim() + "_" + locale.getCountry().toUpperCase().trim();
    }

    public static boolean isPortuguese() {
        return getLocaleName().equals("pt_BR");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
}
