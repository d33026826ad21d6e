package com.example.caiyi.network;

public final class ApiConfig {

    public static final String BASE_URL = "http://203.0.113.10:8898";

    public static final String PLAYABLE_VIDEO_FALLBACK = "";

    private ApiConfig() {
    }
}
