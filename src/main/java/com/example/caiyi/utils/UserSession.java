/*
 * Stores the login token and user profile as strings in a private SharedPreferences file, with the
 * application context and a cached token held in static fields. save writes the token and,
 * optionally, the whole profile, while saveProfile merges a profile into the stored values.
 * Readers rebuild a UserProfile or parse the user ID from those strings. clearAndOpenLogin wipes
 * the session and posts a single start of LoginActivity for a burst of calls.
 * isHandlingUnauthorized reports whether that redirect is pending or happened within the last
 * three seconds.
 */
package com.example.caiyi.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.example.caiyi.model.AuthSession;
import com.example.caiyi.model.UserProfile;
import com.example.caiyi.ui.login.LoginActivity;

public final class UserSession {
    private static final String PREF = "caiyi_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_FOLLOW_COUNT = "follow_count";
    private static final String KEY_FANS_COUNT = "fans_count";
    private static final String KEY_WORK_COUNT = "work_count";
    private static final String KEY_LIKE_COUNT = "like_count";
    private static final String KEY_COIN_BALANCE = "coin_balance";

    /**
     * Set by init, or by the first prefs call if init never ran; getToken() and clearAndOpenLogin
     * depend on it because they take no context.
     */
    private static Context appContext;
    /**
     * Cached copy of the stored token. While it is empty, getToken() re-reads preferences.
     */
    private static String token = "";
    /**
     * True from the moment a redirect is posted until the main thread has started the login
     * screen.
     */
    private static boolean redirecting;
    /**
     * Wall-clock time of the latest clearAndOpenLogin call; 0 before any call.
     */
    private static long unauthorizedRedirectAt;

    private UserSession() {}

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        token = prefs(appContext).getString(KEY_TOKEN, "");
    }

    public static void save(Context context, AuthSession session) {
        if (session == null) return;
        save(context, session.token, session.userProfile);
    }

    public static void save(Context context, String authToken, UserProfile profile) {
        Context safeContext = context.getApplicationContext();
        // cleanToken trims whitespace and drops a leading "Bearer " in any letter case, so "
        // bearer abc " is stored as "abc". logged_in is then true only when the cleaned token is
        // non-empty.
        token = cleanToken(authToken);
        SharedPreferences.Editor editor = prefs(safeContext).edit()
                .putBoolean(KEY_LOGGED_IN, !token.isEmpty())
                .putString(KEY_TOKEN, token);
        // A null profile leaves the stored profile fields untouched. A non-null one overwrites
        // every field, and its null fields are stored as "".
        if (profile != null) {
            putProfile(editor, profile);
        }
        // apply writes in the background, but the static token is already updated, so getToken()
        // sees the new value at once.
        editor.apply();
    }

    public static void saveProfile(Context context, UserProfile profile) {
        if (profile == null) return;
        SharedPreferences prefs = prefs(context);
        // Text fields fall back to the stored value when the new one is null or empty, so a
        // partial profile does not erase them. Count fields are written as given, so a null count
        // is stored as "" and getUserProfile later returns "" for it, not "0".
        SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_USER_ID, nonEmpty(profile.userId, prefs.getString(KEY_USER_ID, "")))
                .putString(KEY_NICKNAME, nonEmpty(profile.nickname, prefs.getString(KEY_NICKNAME, "")))
                .putString(KEY_AVATAR, nonEmpty(profile.avatar, prefs.getString(KEY_AVATAR, "")))
                .putString(KEY_MOBILE, nonEmpty(profile.mobile, prefs.getString(KEY_MOBILE, "")))
                .putString(KEY_SIGNATURE, nonEmpty(profile.signature, prefs.getString(KEY_SIGNATURE, "")))
                .putString(KEY_GENDER, nonEmpty(profile.gender, prefs.getString(KEY_GENDER, "")))
                .putString(KEY_BIRTHDAY, nonEmpty(profile.birthday, prefs.getString(KEY_BIRTHDAY, "")))
                .putString(KEY_FOLLOW_COUNT, value(profile.followCount))
                .putString(KEY_FANS_COUNT, value(profile.fansCount))
                .putString(KEY_WORK_COUNT, value(profile.workCount))
                .putString(KEY_LIKE_COUNT, value(profile.likeCount))
                .putString(KEY_COIN_BALANCE, value(profile.coinBalance));
        editor.apply();
    }

    public static boolean isLoggedIn(Context context) {
        // Needs both the flag and a non-empty stored token; a token present without the flag still
        // reads as logged out.
        return prefs(context).getBoolean(KEY_LOGGED_IN, false)
                && !prefs(context).getString(KEY_TOKEN, "").isEmpty();
    }

    /**
     * Uses the cached token when present. Otherwise it reloads from preferences once a context is
     * known, and returns "" if none is.
     */
    public static String getToken() {
        if (!token.isEmpty()) return token;
        if (appContext == null) return "";
        token = prefs(appContext).getString(KEY_TOKEN, "");
        return token;
    }

    public static String getToken(Context context) {
        // Always reads preferences and overwrites the cached token with what is stored.
        token = prefs(context).getString(KEY_TOKEN, "");
        return token;
    }

    public static UserProfile getUserProfile(Context context) {
        // Returns null when logged out. Missing text keys read as "" and missing count keys as
        // "0".
        if (!isLoggedIn(context)) return null;
        SharedPreferences prefs = prefs(context);
        UserProfile profile = new UserProfile();
        profile.userId = prefs.getString(KEY_USER_ID, "");
        profile.nickname = prefs.getString(KEY_NICKNAME, "");
        profile.avatar = prefs.getString(KEY_AVATAR, "");
        profile.mobile = prefs.getString(KEY_MOBILE, "");
        profile.signature = prefs.getString(KEY_SIGNATURE, "");
        profile.gender = prefs.getString(KEY_GENDER, "");
        profile.birthday = prefs.getString(KEY_BIRTHDAY, "");
        profile.followCount = prefs.getString(KEY_FOLLOW_COUNT, "0");
        profile.fansCount = prefs.getString(KEY_FANS_COUNT, "0");
        profile.workCount = prefs.getString(KEY_WORK_COUNT, "0");
        profile.likeCount = prefs.getString(KEY_LIKE_COUNT, "0");
        profile.coinBalance = prefs.getString(KEY_COIN_BALANCE, "0");
        return profile;
    }

    public static long getCurrentUserId(Context context) {
        String id = prefs(context).getString(KEY_USER_ID, "");
        // The ID is stored as a string; an empty or non-numeric value such as "u123" gives 0
        // instead of throwing.
        if (id == null || id.isEmpty()) return 0L;
        try { return Long.parseLong(id); } catch (NumberFormatException ignored) { return 0L; }
    }

    public static void clear(Context context) {
        // Removes every key in the file, including logged_in, and resets the cached token right
        // away even though apply writes later.
        prefs(context).edit().clear().apply();
        token = "";
    }

    public static void clearAndOpenLogin() {
        if (appContext == null) return;
        // The timestamp is updated on every call, even while a redirect is pending, so the
        // three-second window restarts from the latest call.
        unauthorizedRedirectAt = System.currentTimeMillis();
        clear(appContext);
        // Only the first call of a burst posts a redirect; later calls before it runs just clear
        // the session again.
        if (redirecting) return;
        redirecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(appContext, LoginActivity.class);
            // NEW_TASK is required because the start comes from the application context, not an
            // activity. CLEAR_TOP removes activities above an existing LoginActivity in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appContext.startActivity(intent);
            redirecting = false;
        });
    }

    public static boolean isHandlingUnauthorized() {
        // Example: after a call at time T, this returns true until T+3000 ms, or longer while the
        // posted start has not yet run.
        return redirecting || System.currentTimeMillis() - unauthorizedRedirectAt < 3000L;
    }

    private static void putProfile(SharedPreferences.Editor editor, UserProfile p) {
        editor.putString(KEY_USER_ID, value(p.userId))
                .putString(KEY_NICKNAME, value(p.nickname))
                .putString(KEY_AVATAR, value(p.avatar))
                .putString(KEY_MOBILE, value(p.mobile))
                .putString(KEY_SIGNATURE, value(p.signature))
                .putString(KEY_GENDER, value(p.gender))
                .putString(KEY_BIRTHDAY, value(p.birthday))
                .putString(KEY_FOLLOW_COUNT, value(p.followCount))
                .putString(KEY_FANS_COUNT, value(p.fansCount))
                .putString(KEY_WORK_COUNT, value(p.workCount))
                .putString(KEY_LIKE_COUNT, value(p.likeCount))
                .putString(KEY_COIN_BALANCE, value(p.coinBalance));
    }

    private static SharedPreferences prefs(Context context) {
        Context safeContext = context.getApplicationContext();
        // The first context seen by any method becomes appContext if init was never called.
        if (appContext == null) appContext = safeContext;
        return safeContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }

    private static String nonEmpty(String value, String fallback) {
        // Both the value and the fallback are null-safe; nonEmpty("", null) gives "".
        return value == null || value.isEmpty() ? value(fallback) : value;
    }

    private static String cleanToken(String value) {
        String token = value(value).trim();
        // Compares only the first seven characters, ignoring case, so "BEARER x" matches; a string
        // shorter than seven characters does not match and is returned trimmed.
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return token.substring(7).trim();
        }
        return token;
    }
}
