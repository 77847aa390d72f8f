package com.solderel.library;

public final class R {
    public static final class drawable {
        public static final int brand_logo = 2130837504;
        public static final int brand_mark = 2130837505;
        public static final int ic_apps = 2130837506;
        public static final int ic_arrow_back = 2130837507;
        public static final int ic_book = 2130837508;
        public static final int ic_bookmark = 2130837509;
        public static final int ic_bookmark_border = 2130837510;
        public static final int ic_brush = 2130837511;
        public static final int ic_chevron_left = 2130837512;
        public static final int ic_chevron_right = 2130837513;
        public static final int ic_close = 2130837514;
        public static final int ic_cloud_off = 2130837515;
        public static final int ic_copy = 2130837516;
        public static final int ic_delete = 2130837517;
        public static final int ic_download = 2130837518;
        public static final int ic_expand_less = 2130837519;
        public static final int ic_expand_more = 2130837520;
        public static final int ic_font = 2130837521;
        public static final int ic_format_size = 2130837522;
        public static final int ic_fullscreen = 2130837523;
        public static final int ic_fullscreen_exit = 2130837524;
        public static final int ic_help = 2130837525;
        public static final int ic_history = 2130837526;
        public static final int ic_home = 2130837527;
        public static final int ic_info = 2130837528;
        public static final int ic_launcher_bg = 2130837529;
        public static final int ic_launcher_fg = 2130837530;
        public static final int ic_lightbulb = 2130837531;
        public static final int ic_live_tv = 2130837532;
        public static final int ic_moon = 2130837533;
        public static final int ic_more_vert = 2130837534;
        public static final int ic_offline = 2130837535;
        public static final int ic_offline_done = 2130837536;
        public static final int ic_open_in_new = 2130837537;
        public static final int ic_pause = 2130837538;
        public static final int ic_person = 2130837539;
        public static final int ic_photo_library = 2130837540;
        public static final int ic_pip = 2130837541;
        public static final int ic_play = 2130837542;
        public static final int ic_public = 2130837543;
        public static final int ic_refresh = 2130837544;
        public static final int ic_search = 2130837545;
        public static final int ic_settings = 2130837546;
        public static final int ic_share = 2130837547;
        public static final int ic_star = 2130837548;
        public static final int ic_toc = 2130837549;
        public static final int ic_translate = 2130837550;
        public static final int ic_tune = 2130837551;
        public static final int ic_vibration = 2130837552;
        public static final int ic_volume = 2130837553;
        public static final int ic_volume_off = 2130837554;
        public static final int ic_volume_up = 2130837555;
        public static final int page_logo = 2130837556;
        public static final int splash = 2130837557;
        public static final int splash_blank = 2130837558;
        public static final int splash_full = 2130837559;
    }
    public static final class string {
        public static final int app_name = 2130968576;
    }
    public static final class color {
        public static final int bg_dark = 2130771968;
        public static final int bg_light = 2130771969;
        public static final int gold = 2130771970;
        public static final int icon_bg = 2130771971;
        public static final int primary = 2130771972;
        public static final int primary_dark = 2130771973;
        public static final int primary_light = 2130771974;
        public static final int splash_bg = 2130771975;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_round = 2130903041;
    }

    public static final class style {
        public static final int AppTheme_Dark = 2131034112;
        public static final int AppTheme_Light = 2131034113;
        public static final int AppTheme_Splash = 2131034114;
    }
}
