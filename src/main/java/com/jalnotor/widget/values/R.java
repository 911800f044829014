package com.jalnotor.widget.values;

public final class R {

    private R() {
    }

    public static final class drawable {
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
        public static int thunderstorms_day = 0x7f0700ff;
        public static int wet_line = 0x7f070104;
        public static int widget_preview_small = 0x7f070106;
        public static int widget_settings = 0x7f070107;
        public static int widget_settings_black = 0x7f070108;
        public static int wind_line = 0x7f070109;
        public static int windy_day = 0x7f07010a;

        private drawable() {
        }
    }
}
