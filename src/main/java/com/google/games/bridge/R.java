package com.google.games.bridge;

public final class R {
    public static final class attr {
        public static final int adSize = 2130837504;
        public static final int adSizes = 2130837505;
        public static final int adUnitId = 2130837506;
        public static final int buttonSize = 2130837507;
        public static final int circleCrop = 2130837508;
        public static final int colorScheme = 2130837509;
        public static final int imageAspectRatio = 2130837519;
        public static final int imageAspectRatioAdjust = 2130837520;
        public static final int scopeUris = 2130837521;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2130968576;
        public static final int common_google_signin_btn_text_dark_default = 2130968577;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968578;
        public static final int common_google_signin_btn_text_dark_focused = 2130968579;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968580;
        public static final int common_google_signin_btn_text_light = 2130968581;
        public static final int common_google_signin_btn_text_light_default = 2130968582;
        public static final int common_google_signin_btn_text_light_disabled = 2130968583;
        public static final int common_google_signin_btn_text_light_focused = 2130968584;
        public static final int common_google_signin_btn_text_light_pressed = 2130968585;
        public static final int common_google_signin_btn_tint = 2130968586;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131099648;
        public static final int common_google_signin_btn_icon_dark = 2131099649;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099650;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099651;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131099652;
        public static final int common_google_signin_btn_icon_disabled = 2131099653;
        public static final int common_google_signin_btn_icon_light = 2131099654;
        public static final int common_google_signin_btn_icon_light_focused = 2131099655;
        public static final int common_google_signin_btn_icon_light_normal = 2131099656;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131099657;
        public static final int common_google_signin_btn_text_dark = 2131099658;
        public static final int common_google_signin_btn_text_dark_focused = 2131099659;
        public static final int common_google_signin_btn_text_dark_normal = 2131099660;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131099661;
        public static final int common_google_signin_btn_text_disabled = 2131099662;
        public static final int common_google_signin_btn_text_light = 2131099663;
        public static final int common_google_signin_btn_text_light_focused = 2131099664;
        public static final int common_google_signin_btn_text_light_normal = 2131099665;
        public static final int common_google_signin_btn_text_light_normal_background = 2131099666;
        public static final int googleg_disabled_color_18 = 2131099667;
        public static final int googleg_standard_color_18 = 2131099668;
        public static final int ic_launcher = 2131099669;
    }

    public static final class id {
        public static final int adjust_height = 2131165190;
        public static final int adjust_width = 2131165191;
        public static final int auto = 2131165193;
        public static final int dark = 2131165202;
        public static final int icon_only = 2131165207;
        public static final int light = 2131165212;
        public static final int none = 2131165226;
        public static final int normal = 2131165227;
        public static final int standard = 2131165240;
        public static final int text = 2131165243;
        public static final int text2 = 2131165244;
        public static final int wide = 2131165254;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131230721;
    }

    public static final class string {
        public static final int app_name = 2131492864;
        public static final int common_google_play_services_enable_button = 2131492865;
        public static final int common_google_play_services_enable_text = 2131492866;
        public static final int common_google_play_services_enable_title = 2131492867;
        public static final int common_google_play_services_install_button = 2131492868;
        public static final int common_google_play_services_install_text = 2131492869;
        public static final int common_google_play_services_install_title = 2131492870;
        public static final int common_google_play_services_notification_ticker = 2131492872;
        public static final int common_google_play_services_unknown_issue = 2131492873;
        public static final int common_google_play_services_unsupported_text = 2131492874;
        public static final int common_google_play_services_update_button = 2131492875;
        public static final int common_google_play_services_update_text = 2131492876;
        public static final int common_google_play_services_update_title = 2131492877;
        public static final int common_google_play_services_updating_text = 2131492878;
        public static final int common_google_play_services_wear_update_text = 2131492879;
        public static final int common_open_on_phone = 2131492880;
        public static final int common_signin_button_text = 2131492881;
        public static final int common_signin_button_text_long = 2131492882;
        public static final int fcm_fallback_notification_channel_label = 2131492883;
        public static final int s1 = 2131492888;
        public static final int s2 = 2131492889;
        public static final int s3 = 2131492890;
        public static final int s4 = 2131492891;
        public static final int s5 = 2131492892;
        public static final int s6 = 2131492893;
        public static final int s7 = 2131492894;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558400;
        public static final int AppTheme = 2131558401;
        public static final int Theme_IAPTheme = 2131558417;
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AdsAttrs = {2130837504, 2130837505, 2130837506};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] LoadingImageView = {2130837508, 2130837519, 2130837520};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = {2130837507, 2130837509, 2130837521};
    }
}
