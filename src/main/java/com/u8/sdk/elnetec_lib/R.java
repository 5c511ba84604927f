package com.u8.sdk.elnetec_lib;

public final class R {
    public static final class layout {
        public static final int activity_splash=0x7f030000;
    }
    public static final class string {
        
        public static final int app_name=0x7f050055;

        public static final int hello_world=0x7f050056;
        public static final int menu_settings=0x7f050057;
        public static final int title_activity_splash=0x7f050059;
    }
}
