package com.qualadex.android.network;

/**
 * The backend's base URL, which each resource's @Api path is appended to. It is the system
 * property "qualadex.api.base_url" when set (tests and the local backend stand-in point it at
 * their server), else the production URL.
 */
public final class ApiConfig {

    public static final String BASE_URL_PROPERTY = "qualadex.api.base_url";

    public static final String DEFAULT_BASE_URL = "https://api.example/api/v3";

    private ApiConfig() {
    }

    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }
}
