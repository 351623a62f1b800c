package com.m100.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0004;

        public static int service_title = 0x7f0a000f;
        public static int service_text = 0x7f0a000e;
        public static int service_channel_name = 0x7f0a000d;
        public static int service_channel_desc = 0x7f0a000c;

        public static int alarm_channel_name = 0x7f0a0001;
        public static int alarm_channel_desc = 0x7f0a0000;
        public static int alarm_fallback_title = 0x7f0a0002;
    }

    public static final class style {
        private style() {}
        public static int Theme_M100 = 0x7f0b0005;
    }

    public static final class raw {
        private raw() {}
        public static int alarm = 0x7f090000;
    }
}
