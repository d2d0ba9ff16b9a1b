package com.peltara.app;

public final class R {

    private R() {}

    public static final class color {
        public static int icon_bg = 0x7f050043;

        private color() {}
    }

    public static final class drawable {
        public static int ic_heart = 0x7f070079;
        public static int widget_bg = 0x7f07008c;
        public static int widget_pill = 0x7f07008d;

        private drawable() {}
    }

    public static final class font {
        public static int nunito = 0x7f080000;
        public static int playfair = 0x7f080001;
        public static int playfair_italic = 0x7f080002;

        private font() {}
    }

    public static final class id {
        public static int widget_caption = 0x7f0900cf;
        public static int widget_image = 0x7f0900d0;
        public static int widget_root = 0x7f0900d1;

        private id() {}
    }

    public static final class layout {
        public static int widget_moment = 0x7f0c002b;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class string {
        public static int default_web_client_id = 0x7f0f003c;
        public static int gcm_defaultSenderId = 0x7f0f0042;
        public static int google_api_key = 0x7f0f0043;
        public static int google_app_id = 0x7f0f0044;
        public static int google_crash_reporting_api_key = 0x7f0f0045;
        public static int google_storage_bucket = 0x7f0f0046;
        public static int project_id = 0x7f0f0084;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        public static int widget_moment_info = 0x7f120002;

        private xml() {}
    }
}
