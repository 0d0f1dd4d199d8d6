package com.huawei.android.hms.openid;

public final class R {

	private R() {
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 0x7f11004c;

		public final static int push_cat_head = 0x7f110093;
		public final static int push_cat_body = 0x7f110092;

		public final static int hms_abort = 0x7f11005e;
		public final static int hms_abort_message = 0x7f11005f;
		public final static int hms_bindfaildlg_message = 0x7f110060;
		public final static int hms_bindfaildlg_title = 0x7f110061;
		public final static int hms_cancel = 0x7f110062;
		public final static int hms_check_failure = 0x7f110063;
		public final static int hms_checking = 0x7f110064;
		public final static int hms_confirm = 0x7f110065;
		public final static int hms_download_failure = 0x7f110066;
		public final static int hms_download_no_space = 0x7f110067;
		public final static int hms_download_retry = 0x7f110068;
		public final static int hms_downloading_loading = 0x7f110069;
		public final static int hms_install = 0x7f11006a;
		public final static int hms_install_message = 0x7f11006b;
		public final static int hms_is_spoof = 0x7f11006c;
		public final static int hms_retry = 0x7f110070;
		public final static int hms_spoof_hints = 0x7f110071;
		public final static int hms_update = 0x7f110072;
		public final static int hms_update_continue = 0x7f110073;
		public final static int hms_update_message = 0x7f110074;
		public final static int hms_update_message_new = 0x7f110075;
		public final static int hms_update_nettype = 0x7f110076;
		public final static int hms_update_title = 0x7f110077;

		public final static int upsdk_app_download_info_new = 0x7f1100ca;
		public final static int upsdk_app_download_installing = 0x7f1100cb;
		public final static int upsdk_app_size = 0x7f1100cc;
		public final static int upsdk_app_version = 0x7f1100cd;
		public final static int upsdk_appstore_install = 0x7f1100ce;
		public final static int upsdk_cancel = 0x7f1100cf;
		public final static int upsdk_checking_update_prompt = 0x7f1100d0;
		public final static int upsdk_choice_update = 0x7f1100d1;
		public final static int upsdk_detail = 0x7f1100d2;
		public final static int upsdk_getting_message_fail_prompt_toast = 0x7f1100d3;
		public final static int upsdk_mobile_dld_warn = 0x7f1100d4;
		public final static int upsdk_no_available_network_prompt_toast = 0x7f1100d5;
		public final static int upsdk_ota_app_name = 0x7f1100d6;
		public final static int upsdk_ota_cancel = 0x7f1100d7;
		public final static int upsdk_ota_force_cancel_new = 0x7f1100d8;
		public final static int upsdk_ota_notify_updatebtn = 0x7f1100d9;
		public final static int upsdk_ota_title = 0x7f1100da;
		public final static int upsdk_storage_utils = 0x7f1100db;
		public final static int upsdk_store_url = 0x7f1100dc;
		public final static int upsdk_third_app_dl_cancel_download_prompt_ex = 0x7f1100dd;
		public final static int upsdk_third_app_dl_install_failed = 0x7f1100de;
		public final static int upsdk_third_app_dl_sure_cancel_download = 0x7f1100df;
		public final static int upsdk_update_check_no_new_version = 0x7f1100e0;
	}

	public final static class style {
		private style() {
		}
		public final static int Base_Translucent = 0x7f1200c6;
	}

	public final static class id {
		private id() {
		}

		public final static int content_layout = 0x7f090092;
		public final static int divider = 0x7f0900bb;
		public final static int hms_message_text = 0x7f09011f;
		public final static int hms_progress_bar = 0x7f090120;
		public final static int hms_progress_text = 0x7f090121;
		public final static int scroll_layout = 0x7f09025a;
		public final static int size_layout = 0x7f090277;
		public final static int version_layout = 0x7f09036e;
		public final static int enable_service_text = 0x7f0900c9;

		public final static int action = 0x7f090012;
		public final static int download_info_progress = 0x7f0900bc;
		public final static int third_app_warn_text = 0x7f0902e8;
		public final static int third_app_dl_progressbar = 0x7f0902e7;
		public final static int third_app_dl_progress_text = 0x7f0902e6;
		public final static int appsize_textview = 0x7f090034;
		public final static int name_textview = 0x7f0901f6;
		public final static int name_layout = 0x7f0901f5;
		public final static int cancel_bg = 0x7f09006d;
		public final static int cancel_imageview = 0x7f09006e;
		public final static int content_textview = 0x7f090093;
		public final static int allsize_textview = 0x7f09002d;
		public final static int version_textview = 0x7f09036f;
	}

	public final static class color {
		private color() {
		}

		public final static int upsdk_color_gray_1 = 0x7f060176;
		public final static int upsdk_color_gray_10 = 0x7f060177;

		public final static int upsdk_color_gray_7 = 0x7f060178;
		public final static int emui_color_gray_1 = 0x7f060079;
		public final static int emui_color_gray_10 = 0x7f06007a;
		public final static int emui_color_gray_7 = 0x7f06007b;

	}

	public final static class drawable {
		private drawable() {
		}

		public final static int upsdk_cancel_bg = 0x7f080167;
		public final static int upsdk_cancel_normal = 0x7f080168;
		public final static int upsdk_cancel_pressed_bg = 0x7f080169;
		public final static int upsdk_third_download_bg = 0x7f08016a;
	}

	public final static class dimen {
		private dimen() {
		}

		public final static int upsdk_margin_l = 0x7f0700f5;
		public final static int upsdk_margin_m = 0x7f0700f6;
		public final static int upsdk_margin_xs = 0x7f0700f7;
		public final static int upsdk_master_body_2 = 0x7f0700f8;
		public final static int upsdk_master_subtitle = 0x7f0700f9;

	}

	public final static class layout {
		private layout() {
		}
		public final static int hms_download_progress = 0x7f0c0055;
		public final static int activity_endisable_service = 0x7f0c001f;

		public final static int upsdk_app_dl_progress_dialog = 0x7f0c00ba;
		public final static int upsdk_ota_update_view = 0x7f0c00bb;

	}

}
