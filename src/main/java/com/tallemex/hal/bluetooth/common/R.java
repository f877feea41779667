package com.tallemex.hal.bluetooth.common;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f0200a9;
    }
    public static final class string {
        public static final int app_name = 0x7f0b0010;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0c00eb;
        public static final int AppTheme = 0x7f0c00ec;
    }
}
