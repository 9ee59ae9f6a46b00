package com.welraria.voipphone;

public final class R {
    private R() {}

    public static final class color {
        public static int bia_navy_dark = 0x7f050026;
        public static int bia_navy = 0x7f050024;
        public static int bia_navy_card = 0x7f050025;
        public static int bia_gold = 0x7f050023;
        public static int bia_emerald = 0x7f050022;
        public static int bia_rose = 0x7f050027;
        public static int bia_cyan = 0x7f050021;
        public static int bia_text_white = 0x7f050029;
        public static int bia_text_muted = 0x7f050028;
        private color() {}
    }

    public static final class drawable {
        public static int bia_logo = 0x7f07004f;
        public static int ic_launcher = 0x7f07005e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001d;
        public static int default_sip_domain = 0x7f0e0026;
        public static int academy_name = 0x7f0e001b;
        private string() {}
    }

    public static final class style {
        public static int BIAPhoneTheme = 0x7f0f0005;
        private style() {}
    }
}
