package com.alvaren.voicetype;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int split_done = 0x7f050039;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class xml {
        private xml() {}
        public static int method = 0x7f0c0001;
        public static int file_paths = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int mic_idle = 0x7f040007;
        public static int mic_recording = 0x7f040008;
        public static int key_bg = 0x7f040006;
    }

    public static final class style {
        private style() {}
        public static int BottomKey = 0x7f0a0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int vocab_title = 0x7f090021;
        public static int ime_name = 0x7f090009;
        public static int status_ready = 0x7f09001c;
        public static int status_listening = 0x7f090016;
        public static int status_recognizing = 0x7f09001d;
        public static int status_loading = 0x7f090017;
        public static int status_need_model = 0x7f090018;
        public static int status_need_permission = 0x7f090019;
        public static int status_starting = 0x7f09001f;
        public static int key_backspace = 0x7f09000a;
        public static int key_enter = 0x7f09000b;
        public static int key_switch = 0x7f09000e;
        public static int key_vocab = 0x7f09000f;
        public static int key_space = 0x7f09000d;
        public static int status_empty = 0x7f090013;
        public static int key_list = 0x7f09000c;
        public static int status_list_mode = 0x7f090015;
        public static int status_recognizing_cloud = 0x7f09001e;
        public static int status_cloud_fallback = 0x7f090012;
        public static int status_update = 0x7f090020;
        public static int mic_emoji = 0x7f090010;
        public static int status_preview_used = 0x7f09001b;
        public static int status_preview_paused = 0x7f09001a;
        public static int status_lang_discarded = 0x7f090014;
    }
}
