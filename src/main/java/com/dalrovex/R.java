package com.dalrovex;

public final class R {
    private R() {}

    public static final class string {
        public static final int movin_sdk_version = 2131492995;

        private string() {}
    }

}
