/*
 * Stand-in for the Urban Airship SDK's config options (see UAirship.java): the builder keeps what
 * it is given, and the built options are readable through their fields.
 */
package com.urbanairship;

/**
 * Gathers Airship settings through a chained builder, where each setter returns the builder, and
 * build() copies every value into a final public field; unset strings stay null, unset ints 0, and
 * the URL array is shared, not copied.
 */
public class AirshipConfigOptions {

    public final String site;
    public final String appKey;
    public final String appSecret;
    public final String notificationChannel;
    public final int notificationAccentColor;
    public final int notificationIcon;
    public final String[] urlAllowListScopeOpenUrl;

    private AirshipConfigOptions(Builder builder) {
        site = builder.mSite;
        appKey = builder.mAppKey;
        appSecret = builder.mAppSecret;
        notificationChannel = builder.mNotificationChannel;
        notificationAccentColor = builder.mNotificationAccentColor;
        notificationIcon = builder.mNotificationIcon;
        urlAllowListScopeOpenUrl = builder.mUrlAllowListScopeOpenUrl;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String mSite;
        private String mAppKey;
        private String mAppSecret;
        private String mNotificationChannel;
        private int mNotificationAccentColor;
        private int mNotificationIcon;
        private String[] mUrlAllowListScopeOpenUrl;

        public Builder setSite(String site) {
            mSite = site;
            return this;
        }

        public Builder setAppKey(String appKey) {
            mAppKey = appKey;
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            mAppSecret = appSecret;
            return this;
        }

        public Builder setNotificationChannel(String channelId) {
            mNotificationChannel = channelId;
            return this;
        }

        public Builder setNotificationAccentColor(int color) {
            mNotificationAccentColor = color;
            return this;
        }

        public Builder setNotificationIcon(int iconResId) {
            mNotificationIcon = iconResId;
            return this;
        }

        public Builder setUrlAllowListScopeOpenUrl(String[] urls) {
            mUrlAllowListScopeOpenUrl = urls;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
