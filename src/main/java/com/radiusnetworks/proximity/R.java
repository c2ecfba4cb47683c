package com.radiusnetworks.proximity;

public final class R {
    public static final class attr {
        public static final int adSize = 0x7f01001f;
        public static final int adSizes = 0x7f010020;
        public static final int adUnitId = 0x7f010021;
        public static final int appTheme = 0x7f0100ea;
        public static final int buyButtonAppearance = 0x7f0100f1;
        public static final int buyButtonHeight = 0x7f0100ee;
        public static final int buyButtonText = 0x7f0100f0;
        public static final int buyButtonWidth = 0x7f0100ef;
        public static final int cameraBearing = 0x7f010042;
        public static final int cameraTargetLat = 0x7f010043;
        public static final int cameraTargetLng = 0x7f010044;
        public static final int cameraTilt = 0x7f010045;
        public static final int cameraZoom = 0x7f010046;
        public static final int environment = 0x7f0100eb;
        public static final int fragmentMode = 0x7f0100ed;
        public static final int fragmentStyle = 0x7f0100ec;
        public static final int mapType = 0x7f010041;
        public static final int maskedWalletDetailsBackground = 0x7f0100f4;
        public static final int maskedWalletDetailsButtonBackground = 0x7f0100f6;
        public static final int maskedWalletDetailsButtonTextAppearance = 0x7f0100f5;
        public static final int maskedWalletDetailsHeaderTextAppearance = 0x7f0100f3;
        public static final int maskedWalletDetailsLogoImageType = 0x7f0100f8;
        public static final int maskedWalletDetailsLogoTextColor = 0x7f0100f7;
        public static final int maskedWalletDetailsTextAppearance = 0x7f0100f2;
        public static final int uiCompass = 0x7f010048;
        public static final int uiRotateGestures = 0x7f010049;
        public static final int uiScrollGestures = 0x7f01004a;
        public static final int uiTiltGestures = 0x7f01004b;
        public static final int uiZoomControls = 0x7f01004c;
        public static final int uiZoomGestures = 0x7f01004d;
        public static final int useViewLifecycle = 0x7f01004e;
        public static final int zOrderOnTop = 0x7f01004f;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 0x7f0d002c;
        public static final int common_signin_btn_dark_text_default = 0x7f0d002d;
        public static final int common_signin_btn_dark_text_disabled = 0x7f0d002e;
        public static final int common_signin_btn_dark_text_focused = 0x7f0d002f;
        public static final int common_signin_btn_dark_text_pressed = 0x7f0d0030;
        public static final int common_signin_btn_default_background = 0x7f0d0031;
        public static final int common_signin_btn_light_text_default = 0x7f0d0032;
        public static final int common_signin_btn_light_text_disabled = 0x7f0d0033;
        public static final int common_signin_btn_light_text_focused = 0x7f0d0034;
        public static final int common_signin_btn_light_text_pressed = 0x7f0d0035;
        public static final int common_signin_btn_text_dark = 0x7f0d008b;
        public static final int common_signin_btn_text_light = 0x7f0d008c;
        public static final int wallet_bright_foreground_disabled_holo_light = 0x7f0d0073;
        public static final int wallet_bright_foreground_holo_dark = 0x7f0d0074;
        public static final int wallet_bright_foreground_holo_light = 0x7f0d0075;
        public static final int wallet_dim_foreground_disabled_holo_dark = 0x7f0d0076;
        public static final int wallet_dim_foreground_holo_dark = 0x7f0d0077;
        public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 0x7f0d0078;
        public static final int wallet_dim_foreground_inverse_holo_dark = 0x7f0d0079;
        public static final int wallet_highlighted_text_holo_dark = 0x7f0d007a;
        public static final int wallet_highlighted_text_holo_light = 0x7f0d007b;
        public static final int wallet_hint_foreground_holo_dark = 0x7f0d007c;
        public static final int wallet_hint_foreground_holo_light = 0x7f0d007d;
        public static final int wallet_holo_blue_light = 0x7f0d007e;
        public static final int wallet_link_text_light = 0x7f0d007f;
        public static final int wallet_primary_text_holo_light = 0x7f0d0090;
        public static final int wallet_secondary_text_holo_dark = 0x7f0d0091;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f020067;
        public static final int common_ic_googleplayservices = 0x7f020068;
        public static final int common_signin_btn_icon_dark = 0x7f020069;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f02006a;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f02006b;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f02006c;
        public static final int common_signin_btn_icon_disabled_light = 0x7f02006d;
        public static final int common_signin_btn_icon_focus_dark = 0x7f02006e;
        public static final int common_signin_btn_icon_focus_light = 0x7f02006f;
        public static final int common_signin_btn_icon_light = 0x7f020070;
        public static final int common_signin_btn_icon_normal_dark = 0x7f020071;
        public static final int common_signin_btn_icon_normal_light = 0x7f020072;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f020073;
        public static final int common_signin_btn_icon_pressed_light = 0x7f020074;
        public static final int common_signin_btn_text_dark = 0x7f020075;
        public static final int common_signin_btn_text_disabled_dark = 0x7f020076;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020077;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f020078;
        public static final int common_signin_btn_text_disabled_light = 0x7f020079;
        public static final int common_signin_btn_text_focus_dark = 0x7f02007a;
        public static final int common_signin_btn_text_focus_light = 0x7f02007b;
        public static final int common_signin_btn_text_light = 0x7f02007c;
        public static final int common_signin_btn_text_normal_dark = 0x7f02007d;
        public static final int common_signin_btn_text_normal_light = 0x7f02007e;
        public static final int common_signin_btn_text_pressed_dark = 0x7f02007f;
        public static final int common_signin_btn_text_pressed_light = 0x7f020080;
        public static final int ic_plusone_medium_off_client = 0x7f0200c9;
        public static final int ic_plusone_small_off_client = 0x7f0200ca;
        public static final int ic_plusone_standard_off_client = 0x7f0200cb;
        public static final int ic_plusone_tall_off_client = 0x7f0200cc;
        public static final int powered_by_google_dark = 0x7f0200d4;
        public static final int powered_by_google_light = 0x7f0200d5;
    }

    public static final class id {
        public static final int book_now = 0x7f0e0030;
        public static final int buyButton = 0x7f0e002d;
        public static final int buy_now = 0x7f0e0031;
        public static final int buy_with_google = 0x7f0e0032;
        public static final int classic = 0x7f0e0034;
        public static final int grayscale = 0x7f0e0035;
        public static final int holo_dark = 0x7f0e0028;
        public static final int holo_light = 0x7f0e0029;
        public static final int hybrid = 0x7f0e0018;
        public static final int match_parent = 0x7f0e002f;
        public static final int monochrome = 0x7f0e0036;
        public static final int none = 0x7f0e000e;
        public static final int normal = 0x7f0e000a;
        public static final int production = 0x7f0e002a;
        public static final int sandbox = 0x7f0e002b;
        public static final int satellite = 0x7f0e0019;
        public static final int selectionDetails = 0x7f0e002e;
        public static final int strict_sandbox = 0x7f0e002c;
        public static final int terrain = 0x7f0e001a;
        public static final int wrap_content = 0x7f0e0022;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0a000b;
    }

    public static final class string {
        public static final int accept = 0x7f0700b2;
        public static final int common_android_wear_notification_needs_update_text = 0x7f07000d;
        public static final int common_android_wear_update_text = 0x7f07000e;
        public static final int common_android_wear_update_title = 0x7f07000f;
        public static final int common_google_play_services_enable_button = 0x7f070010;
        public static final int common_google_play_services_enable_text = 0x7f070011;
        public static final int common_google_play_services_enable_title = 0x7f070012;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f070013;
        public static final int common_google_play_services_install_button = 0x7f070014;
        public static final int common_google_play_services_install_text_phone = 0x7f070015;
        public static final int common_google_play_services_install_text_tablet = 0x7f070016;
        public static final int common_google_play_services_install_title = 0x7f070017;
        public static final int common_google_play_services_invalid_account_text = 0x7f070018;
        public static final int common_google_play_services_invalid_account_title = 0x7f070019;
        public static final int common_google_play_services_needs_enabling_title = 0x7f07001a;
        public static final int common_google_play_services_network_error_text = 0x7f07001b;
        public static final int common_google_play_services_network_error_title = 0x7f07001c;
        public static final int common_google_play_services_notification_needs_installation_title = 0x7f07001d;
        public static final int common_google_play_services_notification_needs_update_title = 0x7f07001e;
        public static final int common_google_play_services_notification_ticker = 0x7f07001f;
        public static final int common_google_play_services_unknown_issue = 0x7f070020;
        public static final int common_google_play_services_unsupported_text = 0x7f070021;
        public static final int common_google_play_services_unsupported_title = 0x7f070022;
        public static final int common_google_play_services_update_button = 0x7f070023;
        public static final int common_google_play_services_update_text = 0x7f070024;
        public static final int common_google_play_services_update_title = 0x7f070025;
        public static final int common_open_on_phone = 0x7f070026;
        public static final int common_signin_button_text = 0x7f070027;
        public static final int common_signin_button_text_long = 0x7f070028;
        public static final int create_calendar_message = 0x7f0700b7;
        public static final int create_calendar_title = 0x7f0700b8;
        public static final int decline = 0x7f0700b9;
        public static final int store_picture_message = 0x7f0700d9;
        public static final int store_picture_title = 0x7f0700da;
        public static final int wallet_buy_button_place_holder = 0x7f0700ab;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 0x7f0b00e5;
        public static final int WalletFragmentDefaultButtonTextAppearance = 0x7f0b00eb;
        public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 0x7f0b00ec;
        public static final int WalletFragmentDefaultDetailsTextAppearance = 0x7f0b00ed;
        public static final int WalletFragmentDefaultStyle = 0x7f0b00ee;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {
            0x7f01001f, 0x7f010020, 0x7f010021
        };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] MapAttrs = {
            0x7f010041, 0x7f010042, 0x7f010043, 0x7f010044, 
            0x7f010045, 0x7f010046, 0x7f010047, 0x7f010048, 
            0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c, 
            0x7f01004d, 0x7f01004e, 0x7f01004f, 0x7f010050
        };
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int[] WalletFragmentOptions = {
            0x7f0100ea, 0x7f0100eb, 0x7f0100ec, 0x7f0100ed
        };
        public static final int WalletFragmentOptions_appTheme = 0;
        public static final int WalletFragmentOptions_environment = 1;
        public static final int WalletFragmentOptions_fragmentMode = 3;
        public static final int WalletFragmentOptions_fragmentStyle = 2;
        public static final int[] WalletFragmentStyle = {
            0x7f0100ee, 0x7f0100ef, 0x7f0100f0, 0x7f0100f1, 
            0x7f0100f2, 0x7f0100f3, 0x7f0100f4, 0x7f0100f5, 
            0x7f0100f6, 0x7f0100f7, 0x7f0100f8
        };
        public static final int WalletFragmentStyle_buyButtonAppearance = 3;
        public static final int WalletFragmentStyle_buyButtonHeight = 0;
        public static final int WalletFragmentStyle_buyButtonText = 2;
        public static final int WalletFragmentStyle_buyButtonWidth = 1;
        public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
        public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
        public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
    }
}
