/*
 * Compile-time constants shared by the ad SDK: a client version string, string keys and SDK names,
 * and a zero timer value.
 */
package com.meldelix.sdk.mobileads.resource;

public class ZAPConstants {
    public static final String ClientVersion = "14.7.1";
    public static final String NETWORK_TYPE_MISSING = "networkType_missing";
    public static final String NETWORK_REQUEST_ID_MISSING = "networkRequestID_missing";
    public static final String NETWORKS_INFO                          = "networksInfo";
    public static final String GAM_SDK                                = "gam";
    public static final String ZADE_SDK                               = "zade";

    public static final String STANDIN_AD                            = "standInAd";

    public static final long NO_BANNER_CACHING_PLACEHOLDER_CACHED_TIMER = 0;
}
