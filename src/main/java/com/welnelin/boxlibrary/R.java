package com.welnelin.boxlibrary;

public final class R {

    public static final class string {
        public static final int app_name = 2131296624;
    }

    public static final class id {

        public static final int progressText = 2131820662;
        public static final int progressBar = 2131820663;
        public static final int webview = 2131820729;
    }

    public static final class layout {
        public static final int activity_box_login = 2130903065;
        public static final int activity_web_login = 2130903090;
    }
}
