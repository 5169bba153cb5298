package com.ixsatec.sliparrow;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131361793;

        private string() {}
    }

    public static final class drawable {
        public static int driftline = 2131034135;

        private drawable() {}
    }
}
