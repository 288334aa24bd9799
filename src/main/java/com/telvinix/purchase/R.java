package com.telvinix.purchase;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2130837758;
    }

    public static final class string {
        public static final int samsung_dlg_msg_payment_cancelled = 2131427572;
        public static final int samsung_dlg_msg_payment_success = 2131427566;
        public static final int samsung_dlg_title_payment_cancelled = 2131427571;
        public static final int samsung_dlg_title_payment_error = 2131427565;
        public static final int samsung_dlg_title_payment_success = 2131427567;
        public static final int samsung_dlg_title_samsungaccount_authentication = 2131427574;
        public static final int samsung_in_app_purchase = 2131427558;
        public static final int samsung_invalid_iap_package = 2131427569;
        public static final int samsung_msg_authentication_has_been_cancelled = 2131427573;
        public static final int samsung_msg_failed_to_initialize_iap = 2131427562;
        public static final int samsung_msg_failed_to_load_list_of_product = 2131427563;
        public static final int samsung_msg_failed_to_load_list_of_purchase = 2131427564;
        public static final int samsung_msg_iap_is_not_installed = 2131427559;
        public static final int samsung_msg_iap_service_bind_failed = 2131427575;
        public static final int samsung_msg_iap_upgrade_is_requred = 2131427561;
        public static final int samsung_msg_invalid_purchase = 2131427568;
        public static final int samsung_msg_payment_was_not_processed_successfully = 2131427570;
        public static final int samsung_purchase_is_not_bought = 2131427576;
        public static final int samsung_waiting_ing = 2131427560;
        public static final int tstore_dialog_cancel = 2131427557;
        public static final int tstore_dialog_ok = 2131427556;
        public static final int tstore_error = 2131427555;
        public static final int tstore_success = 2131427554;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131493031;
        public static final int AppTheme = 2131493032;
    }
}
