package net.zenrerix.backup2gmail;

public final class R {
    public static final class array {
        public static final int google_account_auth_method_entries=0x7f050002;
        public static final int google_account_auth_method_values=0x7f050003;
        public static final int max_items_per_sync_entries=0x7f050000;
        public static final int max_items_to_restore_entries=0x7f050001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int app_gmail_not_setup_color=0x7f060004;
        public static final int status_done=0x7f060001;
        public static final int status_error=0x7f060003;
        public static final int status_idle=0x7f060000;
        public static final int status_sync=0x7f060002;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int btn_check=0x7f020001;
        public static final int btn_check_buttonless_off=0x7f020002;
        public static final int btn_check_buttonless_on=0x7f020003;
        public static final int btn_check_label_background=0x7f020004;
        public static final int btn_check_off=0x7f020005;
        public static final int btn_check_off_disable=0x7f020006;
        public static final int btn_check_off_disable_focused=0x7f020007;
        public static final int btn_check_off_pressed=0x7f020008;
        public static final int btn_check_off_selected=0x7f020009;
        public static final int btn_check_on=0x7f02000a;
        public static final int btn_check_on_disable=0x7f02000b;
        public static final int btn_check_on_disable_focused=0x7f02000c;
        public static final int btn_check_on_pressed=0x7f02000d;
        public static final int btn_check_on_selected=0x7f02000e;
        public static final int ic_512=0x7f02000f;
        public static final int ic_draft=0x7f020010;
        public static final int ic_google_minitab_selected=0x7f020011;
        public static final int ic_google_selected=0x7f020012;
        public static final int ic_launcher=0x7f020013;
        public static final int ic_launcher_48=0x7f020014;
        public static final int ic_list_sync_anim=0x7f020015;
        public static final int ic_list_sync_anim0=0x7f020016;
        public static final int ic_list_sync_anim1=0x7f020017;
        public static final int ic_list_sync_anim2=0x7f020018;
        public static final int ic_list_sync_anim3=0x7f020019;
        public static final int ic_list_syncerror=0x7f02001a;
        public static final int ic_sync_green=0x7f02001b;
        public static final int ic_sync_grey=0x7f02001c;
        public static final int ic_sync_red=0x7f02001d;
        public static final int img_sync_small=0x7f02001e;
        public static final int menu_app_upgrade=0x7f02001f;
        public static final int menu_help=0x7f020020;
        public static final int menu_settings=0x7f020021;
        public static final int menu_share=0x7f020022;
        public static final int settings=0x7f020023;
        public static final int title_bar=0x7f020024;
    }
    public static final class id {
        public static final int about_content=0x7f090000;
        public static final int about_gv_tips_http=0x7f090003;
        public static final int about_layout=0x7f090001;
        public static final int about_suggestion_email=0x7f090002;
        public static final int app_gmail_not_setup_notes=0x7f090009;
        public static final int gmail_account_info=0x7f090006;
        public static final int google_voice_account_pref=0x7f090011;
        public static final int provider_icon=0x7f090005;
        public static final int provider_id=0x7f090008;
        public static final int remove_account_area=0x7f09000b;
        public static final int restore_button=0x7f09000d;
        public static final int sync_active=0x7f09000f;
        public static final int sync_button=0x7f09000c;
        public static final int sync_failed=0x7f09000e;
        public static final int sync_pending=0x7f090010;
        public static final int sync_settings_error_info=0x7f09000a;
        public static final int title_area=0x7f090004;
        public static final int user_id=0x7f090007;
    }
    public static final class layout {
        public static final int about_dialog=0x7f030000;
        public static final int about_view=0x7f030001;
        public static final int backup_sync_screen=0x7f030002;
        public static final int preference_widget_sync_toggle=0x7f030003;
    }
    public static final class plurals {
        public static final int status_done_details=0x7f080000;
        public static final int status_done_details_restore=0x7f080001;
    }
    public static final class string {
        public static final int about_copyright=0x7f070003;
        public static final int about_email=0x7f070007;
        public static final int about_email_button=0x7f07006b;
        public static final int about_email_content=0x7f07006c;
        public static final int about_email_uri=0x7f07006d;
        public static final int about_gv_dialer_copy=0x7f070004;
        public static final int about_gv_tips=0x7f070008;
        public static final int about_gv_tips_http=0x7f07000a;
        public static final int about_suggestion=0x7f070005;
        public static final int about_suggestion_email=0x7f070006;
        public static final int about_web=0x7f070009;
        public static final int account_setup_gmail=0x7f07000c;
        public static final int account_type_google=0x7f07000b;
        public static final int app_description=0x7f070001;
        public static final int app_gmail_not_setup_notes=0x7f07000d;
        public static final int app_name=0x7f070000;
        public static final int app_version=0x7f070002;
        public static final int callDetailsDurationFormat=0x7f07000e;
        public static final int err_communication_error=0x7f070068;
        public static final int err_could_not_create_folder=0x7f070065;
        public static final int err_first_sync_needs_skip_flag=0x7f070066;
        public static final int err_sync_requires_login_info=0x7f070067;
        public static final int general=0x7f070018;
        public static final int gmail_account=0x7f070019;
        public static final int google_account_auth_method_oauth=0x7f07003a;
        public static final int google_account_auth_method_plain=0x7f07003b;
        public static final int header_data_and_synchronization=0x7f070010;
        public static final int imap_folders_pref_title=0x7f07004e;
        public static final int menu_about=0x7f070013;
        public static final int menu_app_upgrade=0x7f070016;
        public static final int menu_help=0x7f070017;
        public static final int menu_info=0x7f070069;
        public static final int menu_market=0x7f07006a;
        public static final int menu_settings=0x7f070015;
        public static final int menu_share=0x7f070014;
        public static final int restore_sync=0x7f070027;
        public static final int restore_sync_details=0x7f070028;
        public static final int settings_about=0x7f07001a;
        public static final int settings_backup_status_reset_dialog=0x7f070050;
        public static final int settings_backup_status_reset_dialog_confirm=0x7f070051;
        public static final int settings_backup_status_reset_summary=0x7f07004f;
        public static final int settings_build_number=0x7f07001b;
        public static final int share_body=0x7f07006f;
        public static final int share_subject=0x7f07006e;
        public static final int status_auth_failure=0x7f070031;
        public static final int status_auth_failure_details=0x7f070032;
        public static final int status_calc=0x7f070033;
        public static final int status_calc_details=0x7f070034;
        public static final int status_canceled=0x7f070035;
        public static final int status_canceled_details=0x7f070036;
        public static final int status_done=0x7f07002c;
        public static final int status_done_details_noitems=0x7f07002d;
        public static final int status_done_details_noitems_restore=0x7f07002e;
        public static final int status_idle=0x7f070022;
        public static final int status_idle_details=0x7f070023;
        public static final int status_idle_details_never=0x7f070024;
        public static final int status_login=0x7f070029;
        public static final int status_login_details=0x7f07002a;
        public static final int status_not_implemented_details=0x7f07002b;
        public static final int status_sync=0x7f070025;
        public static final int status_sync_details=0x7f070026;
        public static final int status_unknown_error=0x7f07002f;
        public static final int status_unknown_error_details=0x7f070030;
        public static final int sync_is_failing=0x7f070011;
        public static final int sync_item_title=0x7f070012;
        public static final int sync_one_time_sync=0x7f07000f;
        public static final int ui_dialog_access_token_msg=0x7f070045;
        public static final int ui_dialog_fetch_gmail_oauth_err_msg=0x7f070043;
        public static final int ui_dialog_fetch_gmail_oauth_msg=0x7f070042;
        public static final int ui_dialog_fetch_gmail_oauth_title=0x7f070041;
        public static final int ui_dialog_invalid_imap_folder_msg=0x7f070064;
        public static final int ui_dialog_invalid_imap_folder_title=0x7f070063;
        public static final int ui_dialog_missing_credentials_msg=0x7f070060;
        public static final int ui_dialog_missing_credentials_title=0x7f07005f;
        public static final int ui_dialog_request_token_msg=0x7f070044;
        public static final int ui_dialog_sync_data_reset_msg=0x7f070062;
        public static final int ui_dialog_sync_data_reset_title=0x7f070061;
        public static final int ui_enable_auto_sync_desc=0x7f07005e;
        public static final int ui_enable_auto_sync_label=0x7f07005d;
        public static final int ui_google_account_auth_method_desc=0x7f07003d;
        public static final int ui_google_account_auth_method_label=0x7f07003c;
        public static final int ui_imap_folder_desc=0x7f070053;
        public static final int ui_imap_folder_desc_call_log=0x7f070057;
        public static final int ui_imap_folder_desc_mms=0x7f070055;
        public static final int ui_imap_folder_label=0x7f070052;
        public static final int ui_imap_folder_label_call_log=0x7f070056;
        public static final int ui_imap_folder_label_dialog_msg=0x7f070058;
        public static final int ui_imap_folder_label_dialog_msg_call_log=0x7f07005a;
        public static final int ui_imap_folder_label_dialog_msg_mms=0x7f070059;
        public static final int ui_imap_folder_label_mms=0x7f070054;
        public static final int ui_login_desc=0x7f070047;
        public static final int ui_login_dialog_msg=0x7f070048;
        public static final int ui_login_label=0x7f070046;
        public static final int ui_mark_as_read_desc=0x7f07005c;
        public static final int ui_mark_as_read_label=0x7f07005b;
        public static final int ui_max_items_to_restore_desc=0x7f07004d;
        public static final int ui_max_items_to_restore_label=0x7f07004c;
        public static final int ui_oauth_connect_desc=0x7f07003f;
        public static final int ui_oauth_connect_label=0x7f07003e;
        public static final int ui_oauth_connected=0x7f070040;
        public static final int ui_password_desc=0x7f07004a;
        public static final int ui_password_dialog_msg=0x7f07004b;
        public static final int ui_password_label=0x7f070049;
        public static final int ui_restore_button_label_idle=0x7f07001d;
        public static final int ui_settings_advanced_desc=0x7f070039;
        public static final int ui_settings_advanced_label=0x7f070038;
        public static final int ui_settings_label=0x7f070037;
        public static final int ui_sync_button_label_canceling=0x7f070021;
        public static final int ui_sync_button_label_done=0x7f07001e;
        public static final int ui_sync_button_label_error=0x7f07001f;
        public static final int ui_sync_button_label_idle=0x7f07001c;
        public static final int ui_sync_button_label_syncing=0x7f070020;
    }
    public static final class xml {
        public static final int backup_sync_settings=0x7f040000;
        public static final int preference_screen=0x7f040001;
    }
}
