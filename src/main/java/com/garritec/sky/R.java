package com.garritec.sky;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 2130837504;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130968576;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131034112;
    }
}
