package org.garvavex.botlink;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ink = 0x7f040004;
        public static int paper = 0x7f040007;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f060007;
        public static int ic_launcher_foreground = 0x7f060008;
        public static int ic_launcher = 0x7f060006;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0b0001;
        public static int service_channel = 0x7f0b004e;
        public static int service_listening = 0x7f0b004f;
        public static int service_pending = 0x7f0b0050;
        public static int update_channel = 0x7f0b005a;
    }

    public static final class style {
        private style() {}

        public static int Theme_BotLink = 0x7f0c000a;
        public static int Theme_BotLink_Transparent = 0x7f0c000b;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0e0000;
    }
}
