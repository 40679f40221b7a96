package com.belrazo.mxvideo;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131953502;

        private string() {
        }
    }
}
