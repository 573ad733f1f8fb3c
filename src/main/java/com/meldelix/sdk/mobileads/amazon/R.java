package com.meldelix.sdk.mobileads.amazon;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131951665;

        private string() {
        }
    }

    public static final class style {
        public static int NoWindow = 2132017509;
        public static int Theme_AppCompat = 2132017760;

        private style() {
        }
    }
}
