package ir.norriren.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050038;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_call_end = 0x7f07005f;
        public static int ic_call_mic = 0x7f070060;
        public static int ic_call_mic_off = 0x7f070061;
        public static int ic_call_speaker = 0x7f070062;
        public static int ic_shortcut_history = 0x7f070063;
        public static int ic_shortcut_join = 0x7f070064;
        public static int ic_shortcut_new = 0x7f070065;
        public static int ic_stat_call = 0x7f070066;
        public static int splash = 0x7f070075;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int call_channel = 0x7f0d001d;
        public static int call_hang_up = 0x7f0d001e;
        public static int call_mute = 0x7f0d001f;
        public static int call_ongoing = 0x7f0d0027;
        public static int call_speaker = 0x7f0d0028;
        public static int call_speaker_off = 0x7f0d0029;
        public static int call_unmute = 0x7f0d002a;
        public static int custom_url_scheme = 0x7f0d002e;
        public static int incoming_answer = 0x7f0d002f;
        public static int incoming_audio = 0x7f0d0030;
        public static int incoming_channel = 0x7f0d0031;
        public static int incoming_decline = 0x7f0d0032;
        public static int incoming_is_calling = 0x7f0d0033;
        public static int incoming_video = 0x7f0d0034;
        public static int lock_screen_allow = 0x7f0d0035;
        public static int lock_screen_later = 0x7f0d0036;
        public static int lock_screen_text = 0x7f0d0037;
        public static int lock_screen_title = 0x7f0d0038;
        public static int package_name = 0x7f0d003a;
        public static int ready_channel = 0x7f0d003b;
        public static int ready_text = 0x7f0d003c;
        public static int ready_title = 0x7f0d003d;
        public static int screen_channel = 0x7f0d003e;
        public static int screen_stop = 0x7f0d003f;
        public static int screen_text = 0x7f0d0040;
        public static int screen_title = 0x7f0d0041;
        public static int shortcut_history = 0x7f0d0043;
        public static int shortcut_join = 0x7f0d0044;
        public static int shortcut_new = 0x7f0d0045;
        public static int title_activity_main = 0x7f0d0047;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int shortcuts = 0x7f100002;
    }
}
