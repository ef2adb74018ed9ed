package com.mirario.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int white = 2131035057;
        public static int black = 2131034145;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int mirario_background = 2131165342;
        public static int tv_banner = 2131165419;

        private drawable() {}
    }

    public static final class id {
        public static int pb_splash_loading = 2131231091;
        public static int iv_track_logo = 2131230961;
        public static int layout_top_banner = 2131230970;
        public static int rv_schedule_list = 2131231112;
        public static int tv_header_1 = 2131231230;
        public static int tv_header_2 = 2131231231;
        public static int tv_header_3 = 2131231232;
        public static int tv_header_4 = 2131231233;
        public static int tv_header_5 = 2131231234;
        public static int tv_header_6 = 2131231235;
        public static int item_root_layout = 2131230959;
        public static int tv_date = 2131231227;
        public static int layout_pairing_overlay = 2131230968;
        public static int tv_pairing_code = 2131231242;
        public static int tv_footer_copyright = 2131231229;
        public static int layout_bottom_status = 2131230966;
        public static int layout_header = 2131230967;
        public static int layout_splash_screen = 2131230969;
        public static int tv_item_1 = 2131231236;
        public static int tv_week_day = 2131231245;
        public static int tv_real_time_clock = 2131231243;
        public static int tv_item_2 = 2131231237;
        public static int tv_item_3 = 2131231238;
        public static int tv_item_4 = 2131231239;
        public static int tv_sync_time = 2131231244;
        public static int tv_device_info = 2131231228;
        public static int tv_item_5 = 2131231240;
        public static int tv_item_6 = 2131231241;

        private id() {}
    }

    public static final class layout {
        public static int item_schedule = 2131427375;
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher_round = 2131558401;
        public static int mirario = 2131558402;
        public static int mirario_round = 2131558404;
        public static int ic_launcher = 2131558400;
        public static int mirario_foreground = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_MiraRioTV = 2131755628;
        public static int Base_Theme_MiraRioTV = 2131755096;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {}
    }
}
