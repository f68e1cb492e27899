package dev.controlapp.android;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_arrow_left = 0x7f040000;
        public static int ic_chevron_right = 0x7f040007;
        public static int ic_globe = 0x7f040008;
        public static int ic_house = 0x7f040009;
        public static int ic_lock_keyhole = 0x7f04000a;
        public static int ic_plus = 0x7f04000b;
        public static int ic_search = 0x7f04000c;
        public static int ic_settings = 0x7f04000d;
        public static int ic_shield_check = 0x7f04000e;
        public static int ic_sliders_horizontal = 0x7f04000f;
        public static int ic_smartphone = 0x7f040010;
        public static int ic_timer = 0x7f040011;
        public static int launcher_foreground = 0x7f040012;

        private drawable() {}
    }

    public static final class font {
        public static int barlow_semicondensed_semibold = 0x7f050000;
        public static int ibm_plex_mono_medium = 0x7f050001;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int protection_description = 0x7f0a0055;
        public static int protection_summary = 0x7f0a0056;

        private string() {}
    }

    public static final class style {
        public static int Theme_ControlApp = 0x7f0b0009;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int protection_service = 0x7f0d0001;

        private xml() {}
    }
}
