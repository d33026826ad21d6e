/*
 * Static pass-throughs to UserSession, kept for older callers; each method delegates with the same
 * arguments. Through this path, getToken re-reads preferences and refreshes UserSession's cached
 * token. The partial saveProfile merge and the login redirect are not exposed here.
 */
package com.example.caiyi.utils;

import android.content.Context;

import com.example.caiyi.model.AuthSession;
import com.example.caiyi.model.UserProfile;

/**
 * 旧调用入口，内部转发到 UserSession。
 */
@Deprecated
public final class SessionManager {

    private SessionManager() {}

    public static void save(Context context, AuthSession session) {
        UserSession.save(context, session);
    }

    public static boolean isLoggedIn(Context context) {
        return UserSession.isLoggedIn(context);
    }

    public static String getToken(Context context) {
        return UserSession.getToken(context);
    }

    public static UserProfile getUserProfile(Context context) {
        return UserSession.getUserProfile(context);
    }

    public static long getCurrentUserId(Context context) {
        return UserSession.getCurrentUserId(context);
    }

    public static void clear(Context context) {
        UserSession.clear(context);
    }
}
