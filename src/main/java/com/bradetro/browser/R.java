package com.bradetro.browser;

public final class R {
    private R() {}
    public static final class color{
        private color() {}
        public static int colorAccent=2131034153;
        public static int colorPrimary=2131034154;
        public static int colorPrimaryDark=2131034155;
        public static int transparent_navs=2131034256;
    }
    public static final class drawable{
        private drawable() {}
        public static int ic_launcher_background=2131165271;
    }
    public static final class id{
        private id() {}
        public static int wvMain=2131296620;
    }
    public static final class layout{
        private layout() {}
        public static int activity_main=2131492892;
    }
    public static final class mipmap{
        private mipmap() {}
        public static int ic_launcher=2131558400;
        public static int ic_launcher_foreground=2131558401;
        public static int ic_launcher_round=2131558402;
        public static int loading_video=2131558403;
    }
    public static final class string{
        private string() {}
        public static int app_name=2131689500;
    }
    public static final class style{
        private style() {}
        public static int AppTheme=2131755013;
    }
}
