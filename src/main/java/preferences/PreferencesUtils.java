package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Gives the app's one store of device settings: the user id, the waiter name, the menu expansion
 * flag and the path of the last camera photo.
 */
public class PreferencesUtils {

    /**
     * Returns the app's default SharedPreferences, the same store for every caller.
     */
    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
