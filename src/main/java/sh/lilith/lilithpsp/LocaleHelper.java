/*
 * Keeps the user's chosen language and region, plus a UUID string and an app UID string, in the
 * default SharedPreferences, and applies the chosen locale to a Context. Each apply path saves the
 * locale first and then builds the Locale. On Android O and later it returns a new configuration
 * context; on older versions it updates the existing Resources in place and returns the same
 * context. Each path also sets the process-wide default Locale, so later fallbacks that read
 * Locale.getDefault() see the applied locale.
 */
package sh.lilith.lilithpsp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

public class LocaleHelper {

    public static final String KEY_LANGUAGE = "Locale.Helper.Selected.Language";
    public static final String KEY_REGION = "Locale.Helper.Selected.Region";
    public static final String KEY_UUID = "Locale.Helper.Selected.UUid";
    public static final String KEY_APP_UID = "Locale.Helper.Selected.AppUid";

    public static Context applyStoredLocale(Context context) {
        String language = getPersistedLanguage(context);
        return applyLanguageWithDefaultRegion(context, language);
    }

    public static Context applyLanguage(Context context, String language) {
        return applyLocale(context, language, null);
    }

    public static Context applyLanguageWithDefaultRegion(Context context, String language) {
        // The stored language wins over the argument. When called from applyStoredLocale, the
        // argument already came from the same key, so the result is unchanged.
        language = readLanguage(context, language);
        Locale defaultLocale = Locale.getDefault();
        String region = defaultLocale.getCountry();
        // The stored region wins over the default locale's country. With "US" stored and a default
        // of fr_FR, the region becomes "US".
        region = readRegion(context, region);
        return applyLocale(context, language, region);
    }

    public static Context applyLocale(Context context, String language, String region) {
        // Persisting happens before the configuration changes, so the preference holds the new
        // language even if the later steps throw.
        saveLocale(context, language, region);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return updateContextConfig(context, language, region);
        } else {
            return updateResourcesConfig(context, language, region);
        }
    }

    public static String getPersistedLanguage(Context context) {
        return readLanguage(context, Locale.getDefault().getLanguage());
    }

    public static String readLanguage(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(KEY_LANGUAGE, language);
    }

    public static String getSavedUuid(Context context) {
        // An empty string, not null, means no UUID has been saved.
        String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_UUID, "");
        Log.e("test", "=== get is uuid " + uuid);
        return uuid;
    }
    public static void saveUuid(Context context, String uuid) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_UUID, uuid);
        editor.apply();
        Log.e("test", "=== save is uuid " + uuid);
    }

    public static void saveLocale(Context context, String language, String region) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_LANGUAGE, language);
        // A null or empty region leaves any earlier stored region in place. After
        // applyLanguage(context, "fr") with "US" stored, a later applyStoredLocale yields fr_US.
        if (region != null && region.length() > 0) {
            editor.putString(KEY_REGION, region);
        }
        editor.apply();
    }
    public static void saveAppUid(Context context, String uid) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_APP_UID, uid);
        editor.apply();
    }
    public static String getAppUid(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(KEY_APP_UID, "");
    }

    public static String readRegion(Context context, String defaultRegion) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(KEY_REGION, defaultRegion);
    }

    public static Context updateContextConfig(Context context, String language, String region) {
        Locale locale;
        if (region != null && region.length() > 0) {
            locale = new Locale(language, region);
        } else {
            locale = new Locale(language);
        }
        // This changes the default for the whole process, not just this context.
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();

        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        // Callers must use the returned context; the passed-in context keeps its old locale.
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    public static Context updateResourcesConfig(Context context, String language, String region) {
        Locale locale;
        if (region != null && region.length() > 0) {
            locale = new Locale(language, region);
        } else {
            locale = new Locale(language);
        }
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        configuration.locale = locale;
        configuration.setLayoutDirection(locale);

        // This changes the shared Resources in place, so the same context is returned with the new
        // locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
