package com.ixsalix.android;

public final class R {

    public static final class color {
        public static final int black = 2131165184;
        public static final int gray = 2131165187;
        public static final int transparent = 2131165186;
        public static final int white = 2131165185;
    }

    public static final class drawable {
        public static final int dialog_bg = 2130837755;
        public static final int ic_launcher = 2130837784;
    }

    public static final class dimen {
        public static final int dialog_left_margin = 2131230720;
        public static final int dialog_top_margin = 2131230721;
        public static final int dialog_right_margin = 2131230722;
        public static final int dialog_bottom_margin = 2131230723;
        public static final int dialog_btn_close_right_margin = 2131230724;
        public static final int dialog_btn_close_top_margin = 2131230725;
        public static final int dialog_title_logo_left_margin = 2131230726;
        public static final int dialog_title_height = 2131230727;
    }

    public static final class string {
        public static final int app_name = 2131296256;
        public static final int defaultlocale = 2131296257;
    }

    public static final class style {
        public static final int ContentOverlay = 2131361792;
    }
}
