package com.alremex.smsforwarder;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_background = 0x7f05000f;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07001b;
        public static int ic_launcher_monochrome = 0x7f07001c;
        public static int ic_notification = 0x7f07001d;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;

        private string() {
        }
    }
}
