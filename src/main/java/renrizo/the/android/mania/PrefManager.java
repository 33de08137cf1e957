/*
 * Opens the app-private SharedPreferences file named by PREF_NAME and keeps the handle in pref for
 * the instance's lifetime.
 */
package renrizo.the.android.mania;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    private static final String PREF_NAME = "renrizo-the-android-mania";
    private SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
