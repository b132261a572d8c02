package com.tellatra.kpvz;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int navigation_bar = 2131034679;
        public static int splash_background = 2131034698;
        public static int status_bar = 2131034699;
    }

    public static final class drawable {
        private drawable() {}
        public static int landing_pvz = 2131165293;
        public static int splash = 2131165335;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int data_deletion_url = 2131689509;
        public static int launch_url = 2131689519;
        public static int privacy_url = 2131689596;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131755016;
        public static int LauncherActivityTheme = 2131755282;
    }

    public static final class xml {
        private xml() {}
        public static int filepaths = 2131886080;
        public static int update_paths = 2131886086;
    }
}
