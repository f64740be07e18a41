/*
 * Stores small app settings in private SharedPreferences, using a separate preference file for
 * each setting. Each save or set method is paired with a getter that reads the same file and key.
 * Every write goes through commit, which writes synchronously on the calling thread, and its
 * boolean result is discarded. Getters fall back to a fixed default when nothing has been saved,
 * so those defaults are what a fresh install reports.
 */
package com.avoscloud.leanchatlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {
    public static void saveLastUser(Context context, String userid) {
        SharedPreferences pref = context.getSharedPreferences(
                "lastuser_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastuser", userid);
        editor.commit();
    }

    public static String getLastUser(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "lastuser_pref", Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no last user has been saved.
        return pref.getString("lastuser", "");
    }

    public static void saveLastBg(Context context, int id) {
        SharedPreferences pref = context.getSharedPreferences(
                "rapidchat_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("lastbg", id);
        editor.commit();
    }

    public static int getLastBg(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "rapidchat_pref", Context.MODE_PRIVATE);
        // Defaults to 1 when no background id has been saved.
        return pref.getInt("lastbg", 1);
    }

    public static void saveFirstLogin(Context context, String userid, boolean first) {
        SharedPreferences pref = context.getSharedPreferences(
                "first_login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The key embeds the user id, so each user keeps an independent flag inside the one
        // first_login file. For user "u1" the key is first_login_u1.
        editor.putBoolean("first_login_" + userid, first);
        editor.commit();
    }

    public static boolean isFirstLogin(Context context, String userid) {
        SharedPreferences pref = context.getSharedPreferences(
                "first_login", Context.MODE_PRIVATE);
        // Defaults to true, so a user with no stored entry counts as a first login until
        // saveFirstLogin records false.
        return pref.getBoolean("first_login_" + userid, true);
    }

    public static void saveAdminUser(Context context, String userid) {
        SharedPreferences pref = context.getSharedPreferences(
                "admin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The key reuses the file name admin_pref, and getAdminUser reads that same key.
        editor.putString("admin_pref", userid);
        editor.commit();
    }

    public static String getAdminUser(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "admin_pref", Context.MODE_PRIVATE);
        return pref.getString("admin_pref", "");
    }


    public static void setAvoidDisturb(Context context, String currUser, String friend, boolean avoid) {
        // The key pairs the current user with the friend, so the setting is kept separately per
        // account and per friend. currUser "a" and friend "b" give pref_a_b, which is a different
        // entry from pref_b_a.
        String key = "pref_" + currUser + "_" + friend;
        SharedPreferences pref = context.getSharedPreferences("avoiddist_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Only true is stored. False removes the key, which isAvoidDisturb reads back as false
        // through its default, so the file holds only the pairs set to true.
        if (avoid) {
            editor.putBoolean(key, avoid);
        } else {
            editor.remove(key);
        }
        editor.commit();
    }

    public static boolean isAvoidDisturb(Context context, String currUser, String friend) {
        String key = "pref_" + currUser + "_" + friend;
        SharedPreferences pref = context.getSharedPreferences("avoiddist_pref", Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }

    public static void setSlidingMenu(Context context, boolean bEnable) {
        String key = "slidingmenu";
        SharedPreferences pref = context.getSharedPreferences("slidingmenu_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, bEnable);
        editor.commit();
    }

    public static boolean isSlidingMenu(Context context) {
        String key = "slidingmenu";
        SharedPreferences pref = context.getSharedPreferences("slidingmenu_pref", Context.MODE_PRIVATE);
        // Defaults to false until setSlidingMenu stores a value. The avatar flag below follows the
        // same rule.
        return pref.getBoolean(key, false);
    }

    public static void setAvatarModify(Context context, boolean bEnable) {
        String key = "modify";
        SharedPreferences pref = context.getSharedPreferences("Avatar", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, bEnable);
        editor.commit();
    }

    public static boolean isAvatarModify(Context context) {
        String key = "modify";
        SharedPreferences pref = context.getSharedPreferences("Avatar", Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }

    public static void setNewStory(Context context, boolean hasNew) {
        SharedPreferences pref = context.getSharedPreferences("NewStory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("flag", hasNew);
        editor.commit();
    }

    public static boolean hasNewStory(Context context) {
        SharedPreferences pref = context.getSharedPreferences("NewStory", Context.MODE_PRIVATE);
        // Defaults to false, so no new story is reported until setNewStory(true) runs.
        return pref.getBoolean("flag", false);
    }

    public static void setLocation(Context context, String location) {
        SharedPreferences pref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("value", location);
        editor.commit();
    }

    public static String getLocation(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
        // Returns an empty string when no location has been saved.
        return pref.getString("value", "");
    }
}
