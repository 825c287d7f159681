package eu.welbevan.kennzeichenblur;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int window_background = 0x7F020009;
        public static int ic_launcher_background = 0x7F020004;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7F0A0003;
        public static int teilen_label = 0x7F0A0069;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7F040006;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7F0D0000;
        public static int keine_sicherung = 0x7F0D0001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;
    }

    public static final class style {
        private style() {}
        public static int Theme_KennzeichenBlur = 0x7F0B0009;
    }
}
