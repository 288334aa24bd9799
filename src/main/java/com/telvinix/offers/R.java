package com.telvinix.offers;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2130837758;
    }

    public static final class id {
        public static final int action_settings = 2131100116;
        public static final int earn_coins_button = 2131099741;
        public static final int editText1 = 2131099742;
        public static final int textView1 = 2131099740;
        public static final int unlock_chapter_button = 2131099743;
    }

    public static final class layout {
        public static final int activity_test_offer = 2130903071;
    }

    public static final class menu {
        public static final int test_offer = 2131755010;
    }

    public static final class string {
        public static final int app_name = 2131427353;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131493031;
        public static final int AppTheme = 2131493032;
    }
}
