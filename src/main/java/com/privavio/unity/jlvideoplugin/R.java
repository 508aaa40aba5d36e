package com.privavio.unity.jlvideoplugin;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int app_banner=0x7f020000;
        public static final int app_icon=0x7f020001;
    }
    public static final class id {
        public static final int unity_container=0x7f080000;
    }
    public static final class layout {
        public static final int activity_custom_unity_player=0x7f030000;
    }
    public static final class raw {
        public static final int robot=0x7f040000;
        public static final int robot2=0x7f040001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int jl_plugin_name=0x7f050001;
        public static final int ijkplayer_dummy=0x7f050002;
        public static final int app_update_later=0x7f050003;
        public static final int app_update_new_version=0x7f050004;
        public static final int app_update_ok=0x7f050005;
        public static final int app_update_start=0x7f050006;
        public static final int app_update_title=0x7f050007;
    }
    public static final class style {
        public static final int UnityThemeSelector=0x7f070000;
    }
}
