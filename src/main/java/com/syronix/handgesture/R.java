package com.syronix.handgesture;

public final class R {
    public R() {
    }

    public static final class string {
        public static final int app_name = 2131623988;

        public string() {
        }
    }
}
