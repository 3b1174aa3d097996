package cn.valvoto.i3pongtester;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored settings, one store shared by the settings screen and ActivityService.
 */
public class UserPreference {
    private static final String PREFERENCE_NAME = "i3pong";
    private SharedPreferences sharedPreferences;

    /**
     * Must be called before any get or put, or sharedPreferences is still null.
     */
    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored text, or "" when none is stored.
     */
    public String getStringShared(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // commit writes before it returns, so a read that comes next sees the value.
        sharedPreferences.edit().putString(key, value).commit();
    }
}
