/*
 * Application entry point that initializes the user session once, when the process starts.
 */
package com.example.caiyi;

import android.app.Application;

import com.example.caiyi.utils.UserSession;

public class CaiyiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UserSession.init(this);
    }
}
