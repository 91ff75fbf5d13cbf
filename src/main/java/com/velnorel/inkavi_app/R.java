package com.velnorel.inkavi_app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int android12splash = 0x7f080051;
        public static int background = 0x7f080052;
        public static int ic_launcher_foreground = 0x7f08007a;
        public static int launch_background = 0x7f08007b;
        public static int splash = 0x7f08008a;
        public static int widget_background = 0x7f08008e;
        public static int widget_image_background = 0x7f08008f;
        public static int widget_progress = 0x7f080090;
        public static int widget_server_badge = 0x7f080091;
    }

    public static final class layout {
        private layout() {}
        public static int small_series_widget = 0x7f0c04cc;
        public static int current_series_widget = 0x7f0c0142;
        public static int widget_series_item = 0x7f0c04ce;
    }

    public static final class xml {
        private xml() {}
        public static int small_series_widget_info = 0x7f130004;
        public static int current_series_widget_info = 0x7f130000;
    }

    public static final class id {
        private id() {}
        public static int widget_title = 0x7f09016a;
        public static int widget_logo = 0x7f090168;
        public static int widget_refresh = 0x7f090169;
        public static int series_item_container = 0x7f090126;
        public static int item_cover = 0x7f0900e6;
        public static int item_progress = 0x7f0900e7;
        public static int empty_state = 0x7f0900c5;
        public static int item_chapter_title = 0x7f0900e5;
        public static int btn_resume = 0x7f090051;
        public static int item_server_badge = 0x7f0900e9;
        public static int series_list_container = 0x7f090127;
        public static int widget_container = 0x7f090167;
        public static int item_series_name = 0x7f0900e8;
    }

    public static final class string {
        private string() {}
        public static int widget_resume = 0x7f100047;
        public static int widget_empty = 0x7f100044;
        public static int widget_title = 0x7f100048;
        public static int widget_no_reading = 0x7f100046;
        public static int widget_empty_sub = 0x7f100045;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class style {
        private style() {}
        public static int NormalTheme = 0x7f1100c5;
        public static int LaunchTheme = 0x7f1100c4;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f060063;
    }
}
