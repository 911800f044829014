package com.calnorio.weather;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f05002f;
        public static int colorPrimary = 0x7f050030;
        public static int colorPrimaryDark = 0x7f050031;
        public static int ic_launcher_background = 0x7f05006f;
        public static int splashBackground = 0x7f05008c;

        private color() {}
    }

    public static final class drawable {
        public static int android_vector_splashscreen_assets = 0x7f070059;
        public static int arrow_0 = 0x7f07005a;
        public static int arrow_0_black = 0x7f07005b;
        public static int arrow_120 = 0x7f07005c;
        public static int arrow_120_black = 0x7f07005d;
        public static int arrow_150 = 0x7f07005e;
        public static int arrow_150_black = 0x7f07005f;
        public static int arrow_180 = 0x7f070060;
        public static int arrow_180_black = 0x7f070061;
        public static int arrow_210 = 0x7f070062;
        public static int arrow_210_black = 0x7f070063;
        public static int arrow_240 = 0x7f070064;
        public static int arrow_240_black = 0x7f070065;
        public static int arrow_270 = 0x7f070066;
        public static int arrow_270_black = 0x7f070067;
        public static int arrow_30 = 0x7f070068;
        public static int arrow_300 = 0x7f070069;
        public static int arrow_300_black = 0x7f07006a;
        public static int arrow_30_black = 0x7f07006b;
        public static int arrow_330 = 0x7f07006c;
        public static int arrow_330_black = 0x7f07006d;
        public static int arrow_60 = 0x7f07006e;
        public static int arrow_60_black = 0x7f07006f;
        public static int arrow_90 = 0x7f070070;
        public static int arrow_90_black = 0x7f070071;
        public static int arrow_down_fill = 0x7f070072;
        public static int arrow_down_fill_black = 0x7f070073;
        public static int arrow_up_fill = 0x7f070074;
        public static int arrow_up_fill_black = 0x7f070075;
        public static int blizzard_day = 0x7f070076;
        public static int blowing_snow_day = 0x7f070077;
        public static int clear_day = 0x7f070080;
        public static int clear_night = 0x7f070081;
        public static int cloudy_day = 0x7f070082;
        public static int cloudy_night = 0x7f070083;
        public static int drizzle_day = 0x7f070099;
        public static int flurries_day = 0x7f07009a;
        public static int fog_day = 0x7f07009b;
        public static int fog_night = 0x7f07009c;
        public static int freezing_drizzle_day = 0x7f07009d;
        public static int freezing_rain_day = 0x7f07009e;
        public static int hail_day = 0x7f0700be;
        public static int heavy_rain_day = 0x7f0700bf;
        public static int heavy_snow_day = 0x7f0700c0;
        public static int ic_launcher_background = 0x7f0700c7;
        public static int ic_launcher_foreground = 0x7f0700c8;
        public static int ic_launcher_vector_background = 0x7f0700c9;
        public static int ic_launcher_vector_foreground = 0x7f0700ca;
        public static int isolated_thunderstorms_day = 0x7f0700cc;
        public static int isolated_thunderstorms_night = 0x7f0700cd;
        public static int location = 0x7f0700ce;
        public static int location_black = 0x7f0700cf;
        public static int mixed_rain_and_sleet_day = 0x7f0700d0;
        public static int mixed_rain_and_snow_day = 0x7f0700d1;
        public static int mixed_snow_and_sleet_day = 0x7f0700d2;
        public static int mostly_clear_day = 0x7f0700d3;
        public static int mostly_clear_night = 0x7f0700d4;
        public static int mostly_cloudy_day = 0x7f0700d5;
        public static int my_location = 0x7f0700d6;
        public static int my_location_black = 0x7f0700d7;
        public static int partial_cloud_overlay = 0x7f0700e7;
        public static int partial_cloud_overlay_45 = 0x7f0700e8;
        public static int partial_cloud_overlay_55 = 0x7f0700e9;
        public static int partial_cloud_overlay_65 = 0x7f0700ea;
        public static int partial_cloud_overlay_75 = 0x7f0700eb;
        public static int partial_cloud_overlay_90 = 0x7f0700ec;
        public static int partly_cloudy_day = 0x7f0700ed;
        public static int partly_cloudy_night = 0x7f0700ee;
        public static int rain_day = 0x7f0700ef;
        public static int scattered_showers_day = 0x7f0700f0;
        public static int scattered_showers_night = 0x7f0700f1;
        public static int scattered_snow_showers_day = 0x7f0700f2;
        public static int scattered_snow_showers_night = 0x7f0700f3;
        public static int scattered_thunderstorms_day = 0x7f0700f4;
        public static int scattered_thunderstorms_night = 0x7f0700f5;
        public static int severe_thunderstorm_day = 0x7f0700f6;
        public static int showers_day = 0x7f0700f7;
        public static int showers_night = 0x7f0700f8;
        public static int sleet_day = 0x7f0700f9;
        public static int snow_day = 0x7f0700fa;
        public static int snow_showers_day = 0x7f0700fb;
        public static int snow_showers_night = 0x7f0700fc;
        public static int splash = 0x7f0700fd;
        public static int thunderstorms_day = 0x7f0700ff;
        public static int weatherscope_vector_icon_background = 0x7f070102;
        public static int weatherscope_vector_icon_foreground = 0x7f070103;
        public static int wet_line = 0x7f070104;
        public static int widget_preview_medium = 0x7f070105;
        public static int widget_preview_small = 0x7f070106;
        public static int widget_settings = 0x7f070107;
        public static int widget_settings_black = 0x7f070108;
        public static int wind_line = 0x7f070109;
        public static int windy_day = 0x7f07010a;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int glance_placeholder = 0x7f0b01e9;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
        public static int ic_launcher_vector = 0x7f0c0004;
        public static int ic_launcher_vector_round = 0x7f0c0005;

        private mipmap() {}
    }

    public static final class string {
        public static int admob_app_id = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0027;
        public static int custom_url_scheme = 0x7f0e003b;
        public static int default_web_client_id = 0x7f0e003e;
        public static int gcm_defaultSenderId = 0x7f0e0044;
        public static int google_api_key = 0x7f0e0048;
        public static int google_app_id = 0x7f0e0049;
        public static int google_crash_reporting_api_key = 0x7f0e004a;
        public static int google_storage_bucket = 0x7f0e004b;
        public static int package_name = 0x7f0e0098;
        public static int project_id = 0x7f0e0099;
        public static int title_activity_main = 0x7f0e00ac;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f110001;
        public static int file_paths = 0x7f110002;
        public static int weather_widget_info_large = 0x7f110004;
        public static int weather_widget_info_medium = 0x7f110005;
        public static int weather_widget_info_small = 0x7f110006;

        private xml() {}
    }
}
