package com.garrodex.starchef2;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_banner_image = 2131231084;
        public static final int ic_launcher = 2131231085;
        public static final int ic_notification_background = 2131231086;
        public static final int ic_notification_background_theme = 2131231087;
        public static final int ic_notification_background_theme_christmas = 2131231088;
        public static final int ic_notification_background_theme_friendship = 2131231089;
        public static final int ic_small_icon = 2131231090;
    }

    public static final class id {
        private id() {
        }

        public static final int bgImage = 2131361932;
        public static final int image = 2131362061;
        public static final int layout_top = 2131362072;
        public static final int rel_lyt_app_icon = 2131362113;
        public static final int rel_lyt_app_text_parent = 2131362114;
        public static final int rel_lyt_bg = 2131362115;
        public static final int rel_lyt_text_1 = 2131362116;
        public static final int rel_lyt_text_2 = 2131362117;
        public static final int text = 2131362177;
        public static final int title = 2131362184;
    }

    public static final class layout {
        private layout() {
        }

        public static final int customnotification = 2131558451;
    }

    public static final class style {
        private style() {
        }

        public static final int NotificationTextColor_Title = 2131951851;
    }

    public static final class xml {
        private xml() {
        }

        public static final int starcheftwo_backup_rules = 2132082692;
    }
}
