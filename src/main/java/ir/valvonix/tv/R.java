package ir.valvonix.tv;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131755038;
        public static int download_channel_name = 2131755114;
        public static int download_channel_description = 2131755113;
        public static int download_notification = 2131755115;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon_white = 2131230799;
        public static int valvonix_logo = 2131230883;
        public static int ic_badge_mic = 2131230969;
        public static int ic_download_notification = 2131230979;
        public static int ic_launcher_foreground = 2131231012;
        public static int ic_notification_bell = 2131231152;
        public static int tv_banner = 2131231249;
        public static int tv_banner_wide = 2131231251;
        public static int tv_banner_beta10 = 2131231250;
        public static int ic_launcher_legacy = 2131231013;
        public static int ic_launcher_legacy_bitmap = 2131231014;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131951616;
        public static int update_file_paths = 2131951617;
    }

    public static final class color {
        private color() {}

        public static int ef_background = 2131099727;
        public static int ef_surface = 2131099730;
        public static int ef_gold = 2131099728;
        public static int ef_gold_dark = 2131099729;
        public static int ef_white = 2131099731;

        public static int launcher_background = 2131099745;
    }

    public static final class style {
        private style() {}

        public static int Theme_ValvoNixTV = 2131820870;
    }
}
