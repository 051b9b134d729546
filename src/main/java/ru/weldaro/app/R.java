package ru.weldaro.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bg_loading_chip = 2131165305;
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
        public static int ic_notification = 2131165361;
        public static int logo_andr = 2131165365;
        public static int main_window_bg = 2131165377;
        public static int splash_hero_bg = 2131165439;
        public static int splash_window_bg = 2131165440;
    }

    public static final class id {
        private id() {}

        public static int loadingIndicator = 2131230938;
        public static int mainRoot = 2131230940;
        public static int splashLogo = 2131231095;
        public static int swipeRefresh = 2131231116;
        public static int webView = 2131231178;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_legacy = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class raw {
        private raw() {}

        public static int weldaro_call = 2131689473;
        public static int weldaro_message = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int fcm_channel_desc = 2131755078;
        public static int fcm_channel_name = 2131755079;
        public static int gcm_defaultSenderId = 2131755081;
        public static int google_api_key = 2131755082;
        public static int google_app_id = 2131755083;
        public static int google_crash_reporting_api_key = 2131755084;
        public static int google_storage_bucket = 2131755085;
        public static int project_id = 2131755194;
    }

    public static final class style {
        private style() {}

        public static int Theme_Weldaro = 2131821102;
        public static int Theme_Weldaro_Main = 2131821103;
        public static int Theme_Weldaro_Splash = 2131821104;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;
    }
}
