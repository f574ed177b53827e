/*
 * Applies the user's chosen app language and sets action bar titles. applyLanguage reads a code
 * from the pref_item_lang preference and turns it into a Locale. It falls back to the locale that
 * was default when the class loaded. It then writes the locale into the resource configuration and
 * returns the context to use. setActionBarLabel sets the support action bar title from the
 * activity's manifest label.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public abstract class LocaleHelper {
    /**
     * Captured once at class load, before applyLanguage can change the default on API 24 and
     * later, so the fallback stays the original locale.
     */
    static Locale defaultLocale;

    static {
        defaultLocale = Locale.getDefault();
    }

    public static Context applyLanguage(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = settings.getString("pref_item_lang", "");
        // For example, fr gives language fr, and pt_BR gives language pt with country BR. Three or
        // more parts fall back to the default.
        String[] langParts = lang.split("_");
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        Locale locale;
        // An empty preference still splits into one empty part, so this length check, not the part
        // count, sends it to the default.
        if (lang.length() > 0) {
            if (langParts.length == 1) {
                locale = new Locale(langParts[0]);
            } else if (langParts.length == 2) {
                locale = new Locale(langParts[0], langParts[1]);
            } else {
                locale = defaultLocale;
            }
        } else {
            locale = defaultLocale;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale.setDefault(locale);
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        Context wrappedContext;
        // From API 25 a new configuration context is returned, and callers must use it. Older
        // versions update the given context's resources in place and return that same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            wrappedContext = context.createConfigurationContext(config);
        } else {
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            wrappedContext = context;
        }
        return wrappedContext;
    }

    public static void setActionBarLabel(AppCompatActivity activity) {
        // If the package manager cannot find the activity, the exception is ignored and the title
        // stays unchanged.
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(), PackageManager.GET_META_DATA);
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setTitle(info.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
