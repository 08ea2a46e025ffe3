package com.solrelix.app;

public final class R {
    private R() {}

    public static final class animator {
        private animator() {}

        public static int splash_badge_enter = 0x7f020006;
        public static int splash_check_reveal = 0x7f020007;
    }

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f050035;
        public static int launcher_background_deep = 0x7f050036;
        public static int launcher_background_highlight = 0x7f050037;
        public static int launcher_check = 0x7f050038;
        public static int launcher_foreground = 0x7f050039;
        public static int launcher_foreground_soft = 0x7f05003a;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f07005f;
        public static int ic_launcher_foreground = 0x7f070060;
        public static int ic_splash_badge_animated = 0x7f070061;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_SolreLix = 0x7f0e00fe;
        public static int Theme_SolreLix_Starting = 0x7f0e00ff;
    }

    public static final class xml {
        private xml() {}

        public static int app_update_paths = 0x7f100000;
        public static int backup_rules = 0x7f100001;
        public static int data_extraction_rules = 0x7f100002;
    }
}
