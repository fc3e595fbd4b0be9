package cn.lorreza.lightxgbeta;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}

        public static int bg_picker_dialog=0x7f040001;
        public static int bg_picker_wheel=0x7f040002;
        public static int bg_update_progress_dialog=0x7f040003;
        public static int ic_custom_account_balance=0x7f04000a;
        public static int ic_custom_account_balance_wallet=0x7f04000b;
        public static int ic_custom_add=0x7f04000c;
        public static int ic_custom_alarm=0x7f04000d;
        public static int ic_custom_alternate_email=0x7f04000e;
        public static int ic_custom_apartment=0x7f04000f;
        public static int ic_custom_assignment=0x7f040010;
        public static int ic_custom_battery_charging_full=0x7f040011;
        public static int ic_custom_beach_access=0x7f040012;
        public static int ic_custom_bed=0x7f040013;
        public static int ic_custom_bluetooth=0x7f040014;
        public static int ic_custom_book=0x7f040015;
        public static int ic_custom_bug_report=0x7f040016;
        public static int ic_custom_build=0x7f040017;
        public static int ic_custom_calculate=0x7f040018;
        public static int ic_custom_camera_alt=0x7f040019;
        public static int ic_custom_card_giftcard=0x7f04001a;
        public static int ic_custom_chat=0x7f04001b;
        public static int ic_custom_class=0x7f04001c;
        public static int ic_custom_cloud=0x7f04001d;
        public static int ic_custom_cloud_download=0x7f04001e;
        public static int ic_custom_cloud_queue=0x7f04001f;
        public static int ic_custom_computer=0x7f040020;
        public static int ic_custom_contacts=0x7f040021;
        public static int ic_custom_credit_card=0x7f040022;
        public static int ic_custom_date_range=0x7f040023;
        public static int ic_custom_delete=0x7f040024;
        public static int ic_custom_description=0x7f040025;
        public static int ic_custom_directions=0x7f040026;
        public static int ic_custom_directions_bike=0x7f040027;
        public static int ic_custom_directions_bus=0x7f040028;
        public static int ic_custom_directions_run=0x7f040029;
        public static int ic_custom_done=0x7f04002a;
        public static int ic_custom_download=0x7f04002b;
        public static int ic_custom_edit=0x7f04002c;
        public static int ic_custom_email=0x7f04002d;
        public static int ic_custom_event=0x7f04002e;
        public static int ic_custom_explore=0x7f04002f;
        public static int ic_custom_fact_check=0x7f040030;
        public static int ic_custom_favorite=0x7f040031;
        public static int ic_custom_fitness_center=0x7f040032;
        public static int ic_custom_flash_on=0x7f040033;
        public static int ic_custom_flashlight_on=0x7f040034;
        public static int ic_custom_flight=0x7f040035;
        public static int ic_custom_folder=0x7f040036;
        public static int ic_custom_forum=0x7f040037;
        public static int ic_custom_group_add=0x7f040038;
        public static int ic_custom_headphones=0x7f040039;
        public static int ic_custom_help=0x7f04003a;
        public static int ic_custom_history_edu=0x7f04003b;
        public static int ic_custom_home=0x7f04003c;
        public static int ic_custom_hotel=0x7f04003d;
        public static int ic_custom_info=0x7f04003e;
        public static int ic_custom_language=0x7f04003f;
        public static int ic_custom_library_books=0x7f040040;
        public static int ic_custom_lightbulb=0x7f040041;
        public static int ic_custom_link=0x7f040042;
        public static int ic_custom_live_tv=0x7f040043;
        public static int ic_custom_local_cafe=0x7f040044;
        public static int ic_custom_local_dining=0x7f040045;
        public static int ic_custom_local_hospital=0x7f040046;
        public static int ic_custom_local_mall=0x7f040047;
        public static int ic_custom_local_parking=0x7f040048;
        public static int ic_custom_local_shipping=0x7f040049;
        public static int ic_custom_local_taxi=0x7f04004a;
        public static int ic_custom_lock=0x7f04004b;
        public static int ic_custom_map=0x7f04004c;
        public static int ic_custom_medication=0x7f04004d;
        public static int ic_custom_menu_book=0x7f04004e;
        public static int ic_custom_mic=0x7f04004f;
        public static int ic_custom_movie=0x7f040050;
        public static int ic_custom_music_note=0x7f040051;
        public static int ic_custom_my_location=0x7f040052;
        public static int ic_custom_navigation=0x7f040053;
        public static int ic_custom_notifications=0x7f040054;
        public static int ic_custom_palette=0x7f040055;
        public static int ic_custom_payment=0x7f040056;
        public static int ic_custom_payments=0x7f040057;
        public static int ic_custom_people=0x7f040058;
        public static int ic_custom_person=0x7f040059;
        public static int ic_custom_pets=0x7f04005a;
        public static int ic_custom_phone=0x7f04005b;
        public static int ic_custom_photo=0x7f04005c;
        public static int ic_custom_photo_library=0x7f04005d;
        public static int ic_custom_place=0x7f04005e;
        public static int ic_custom_play_circle=0x7f04005f;
        public static int ic_custom_public=0x7f040060;
        public static int ic_custom_qr_code_2=0x7f040061;
        public static int ic_custom_quiz=0x7f040062;
        public static int ic_custom_radio=0x7f040063;
        public static int ic_custom_receipt=0x7f040064;
        public static int ic_custom_receipt_long=0x7f040065;
        public static int ic_custom_redeem=0x7f040066;
        public static int ic_custom_restaurant=0x7f040067;
        public static int ic_custom_save=0x7f040068;
        public static int ic_custom_schedule=0x7f040069;
        public static int ic_custom_school=0x7f04006a;
        public static int ic_custom_science=0x7f04006b;
        public static int ic_custom_search=0x7f04006c;
        public static int ic_custom_sell=0x7f04006d;
        public static int ic_custom_send=0x7f04006e;
        public static int ic_custom_settings=0x7f04006f;
        public static int ic_custom_share=0x7f040070;
        public static int ic_custom_shopping_bag=0x7f040071;
        public static int ic_custom_shopping_cart=0x7f040072;
        public static int ic_custom_smartphone=0x7f040073;
        public static int ic_custom_sms=0x7f040074;
        public static int ic_custom_sports_basketball=0x7f040075;
        public static int ic_custom_sports_esports=0x7f040076;
        public static int ic_custom_star=0x7f040077;
        public static int ic_custom_storefront=0x7f040078;
        public static int ic_custom_train=0x7f040079;
        public static int ic_custom_tune=0x7f04007a;
        public static int ic_custom_upload=0x7f04007b;
        public static int ic_custom_video_call=0x7f04007c;
        public static int ic_custom_videogame_asset=0x7f04007d;
        public static int ic_custom_volume_up=0x7f04007e;
        public static int ic_custom_water_drop=0x7f04007f;
        public static int ic_custom_wb_sunny=0x7f040080;
        public static int ic_custom_wifi=0x7f040081;
        public static int ic_launcher_background=0x7f040082;
        public static int ic_launcher_foreground=0x7f040083;
        public static int ic_notification=0x7f040084;
        public static int ic_shortcut_attendance=0x7f040085;
        public static int ic_shortcut_electricity=0x7f040086;
        public static int ic_shortcut_parcel=0x7f040087;
        public static int launcher_light_background=0x7f040088;
        public static int launcher_rain_background=0x7f040089;
        public static int lightxg_icon=0x7f04008a;
        public static int lightxg_icon_light=0x7f04008b;
        public static int lightxg_icon_rain=0x7f04008c;
        public static int lightxg_launcher_inset=0x7f04008d;
        public static int lightxg_launcher_light_inset=0x7f04008e;
        public static int lightxg_launcher_rain_inset=0x7f04008f;
        public static int lightxg_wordmark=0x7f040090;
        public static int self_promotion_elmo=0x7f04009e;
        public static int weather_clear=0x7f04009f;
        public static int weather_cloudy=0x7f0400a0;
        public static int weather_rain=0x7f0400a1;
        public static int weather_snow=0x7f0400a2;
        public static int widget_background=0x7f0400a3;
        public static int widget_background_dark=0x7f0400a4;
    }
    public static final class id {
        private id() {}

        public static int ignoreThisUpdateButton=0x7f050035;
        public static int remindNextStartupButton=0x7f050041;
        public static int updateCancelButton=0x7f050058;
        public static int updateChangelog=0x7f050059;
        public static int updateChangelogScroll=0x7f05005a;
        public static int updateDialogTitle=0x7f05005b;
        public static int updateDownloadSpeed=0x7f05005c;
        public static int updateNowButton=0x7f05005d;
        public static int updateProgressBar=0x7f05005e;
        public static int updateProgressMessage=0x7f05005f;
        public static int updateProgressTitle=0x7f050060;
        public static int updateSecondaryActions=0x7f050061;
        public static int updateSlowTip=0x7f050062;
        public static int updateVersionName=0x7f050063;
        public static int widget_attendance_root=0x7f050069;
        public static int widget_electricity_balance=0x7f05006a;
        public static int widget_electricity_chart=0x7f05006b;
        public static int widget_electricity_root=0x7f05006c;
        public static int widget_electricity_stamp=0x7f05006d;
        public static int widget_electricity_title=0x7f05006e;
        public static int widget_electricity_unit=0x7f05006f;
    }
    public static final class layout {
        private layout() {}

        public static int dialog_app_update=0x7f070001;
        public static int dialog_update_progress=0x7f070002;
        public static int widget_attendance=0x7f07000b;
        public static int widget_electricity=0x7f07000c;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f080000;
        public static int ic_launcher_light=0x7f080001;
        public static int ic_launcher_rain=0x7f080002;
        public static int ic_launcher_round=0x7f080003;
    }
    public static final class string {
        private string() {}

        public static int already_latest_version=0x7f090000;
        public static int app_name=0x7f090002;
        public static int canceling_update_download=0x7f09000b;
        public static int checking_update=0x7f09000c;
        public static int download_update_progress=0x7f090011;
        public static int downloading_update=0x7f090012;
        public static int feature_manage=0x7f090013;
        public static int go_to_settings=0x7f090014;
        public static int ignore_this_update=0x7f090015;
        public static int install_permission_denied=0x7f090018;
        public static int new_version_detected=0x7f090053;
        public static int open_browser_download_failed=0x7f090055;
        public static int permission_cancel=0x7f090056;
        public static int remind_next_startup=0x7f090059;
        public static int shortcut_attendance=0x7f09005b;
        public static int shortcut_electricity=0x7f09005c;
        public static int shortcut_pdd=0x7f09005d;
        public static int special_style_guide_done=0x7f09005e;
        public static int start_install_update_failed=0x7f09005f;
        public static int update_check_failed=0x7f090069;
        public static int update_download_canceled=0x7f09006a;
        public static int update_install_permission_message=0x7f09006b;
        public static int update_install_permission_title=0x7f09006c;
        public static int update_mobile_data_confirm=0x7f09006d;
        public static int update_mobile_data_continue=0x7f09006e;
        public static int update_now=0x7f09006f;
        public static int update_package_size_unknown=0x7f090070;
        public static int update_release_missing_checksum=0x7f090071;
        public static int update_release_no_apk=0x7f090072;
        public static int update_slow_download_tip=0x7f090073;
        public static int verifying_update_package=0x7f090074;
        public static int widget_attendance_description=0x7f090075;
        public static int widget_electricity_description=0x7f090076;
    }
    public static final class style {
        private style() {}

        public static int Theme_LightXGBeta=0x7f0a0009;
    }
    public static final class color {
        private color() {}

        public static int app_background=0x7f020002;
        public static int black=0x7f020003;
        public static int error_text=0x7f020006;
        public static int launcher_background=0x7f020007;
        public static int nav_divider=0x7f020008;
        public static int nav_selected=0x7f020009;
        public static int nav_unselected=0x7f02000a;
        public static int purple_200=0x7f02000d;
        public static int purple_500=0x7f02000e;
        public static int purple_700=0x7f02000f;
        public static int settings_card=0x7f020010;
        public static int teal_200=0x7f020011;
        public static int teal_700=0x7f020012;
        public static int update_progress_card=0x7f020013;
        public static int update_progress_text_primary=0x7f020014;
        public static int update_progress_text_secondary=0x7f020015;
        public static int white=0x7f020018;
    }
    public static final class xml {
        private xml() {}

        public static int backup_rules=0x7f0c0000;
        public static int data_extraction_rules=0x7f0c0001;
        public static int launcher_shortcuts=0x7f0c0002;
        public static int network_security_config=0x7f0c0003;
        public static int update_file_paths=0x7f0c0004;
        public static int widget_attendance_info=0x7f0c0005;
        public static int widget_electricity_info=0x7f0c0006;
    }
}
