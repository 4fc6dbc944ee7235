package com.selretec.tv;

public final class R {
    public static final class string {
        public static final int action_settings=0x7f08002b;
        public static final int app_name=0x7f080030;
        public static final int hello_world=0x7f0800a2;
    }
    public static final class menu {
        public static final int menu_main=0x7f100001;
    }
    public static final class layout {
        public static final int activity_main=0x7f04001e;
    }
    public static final class id {
        public static final int action_settings=0x7f0e01f2;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0a0034;
        public static final int activity_vertical_margin=0x7f0a006b;
    }
}
