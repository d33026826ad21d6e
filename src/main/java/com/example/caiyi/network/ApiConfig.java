package com.example.caiyi.network;

public final class ApiConfig {

    // A setting: runs and tests point the app at their own backend with -Dcaiyi.api.base_url=...
    public static final String BASE_URL = System.getProperty("caiyi.api.base_url", "http://203.0.113.10:8898");

    public static final String PLAYABLE_VIDEO_FALLBACK = "";

    private ApiConfig() {
    }
}
