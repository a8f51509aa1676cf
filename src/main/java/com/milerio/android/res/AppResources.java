/*
 * Groups the resource ids of R into nested holder classes by kind: strings, booleans, integers,
 * colors, layouts, view ids and xml. Library code can then write AppResources.StringIds.x instead
 * of R.string.x. Each field holds the same int as the R constant it names, so these are ids to
 * resolve through Resources or a Context, never the values themselves.
 */
package com.milerio.android.res;

/**
 * The library's resource ids, grouped by kind, over the app's R.
 */
public final class AppResources {

    /**
     * Holder of constants only; the private constructor leaves no way to create an instance.
     */
    private AppResources() {
    }

    /**
     * Ids of string resources, resolved with getString or passed to setText. Upper-case and
     * as-named fields are both plain R.string ids; the naming style says nothing about the kind of
     * text.
     */
    public static final class StringIds {
        /**
         * Each field refers to R.string by name, so renaming or removing a string resource makes
         * this class fail to compile until the field is changed too.
         */
        public static final int ACTIVATION_FILE_NAME = R.string.activation_file_name;
        public static final int IMPORT_ERROR_ACTIVATION = R.string.import_error_activation;
        public static final int IMPORT_ERROR_BOTH = R.string.import_error_both;
        public static final int IMPORT_ERROR_PURCHASE = R.string.import_error_purchase;
        public static final int PRODUCT_NAME = R.string.product_name;
        public static final int PURCHASE_FILE_NAME = R.string.purchase_file_name;
        public static final int activationFileSyncError = R.string.activationFileSyncError;
        public static final int activationRejected = R.string.activationRejected;
        public static final int activation_file = R.string.activation_file;
        public static final int appConfigInvalid = R.string.appConfigInvalid;
        public static final int button_ok = R.string.button_ok;
        public static final int copied_to_clipboard = R.string.copied_to_clipboard;
        public static final int credits = R.string.credits;
        public static final int credits_title = R.string.credits_title;
        public static final int device_id_unavailable = R.string.device_id_unavailable;
        /**
         * AboutActivity resolves display_name and passes the text as the argument of name_format,
         * so name_format needs a placeholder for one argument.
         */
        public static final int display_name = R.string.display_name;
        public static final int enter_license_manually = R.string.enter_license_manually;
        public static final int enable_gps_message = R.string.enable_gps_message;
        public static final int error_acknowledge = R.string.error_acknowledge;
        public static final int error_billing_not_ready = R.string.error_billing_not_ready;
        public static final int error_billing_setup = R.string.error_billing_setup;
        public static final int error_consume = R.string.error_consume;
        public static final int error_purchase = R.string.error_purchase;
        public static final int error_query_owned_items = R.string.error_query_owned_items;
        public static final int export_failed = R.string.export_failed;
        public static final int file_manager_cancel = R.string.file_manager_cancel;
        public static final int file_manager_install = R.string.file_manager_install;
        public static final int file_manager_missing_message = R.string.file_manager_missing_message;
        public static final int file_manager_missing_title = R.string.file_manager_missing_title;
        public static final int gps_dialog_message = R.string.gps_dialog_message;
        public static final int gps_dialog_title = R.string.gps_dialog_title;
        public static final int import_failed = R.string.import_failed;
        public static final int import_no_file = R.string.import_no_file;
        public static final int import_succeeded = R.string.import_succeeded;
        public static final int licenseFileSyncError = R.string.licenseFileSyncError;
        /**
         * The license_, manual_license_ and status_ groups are separate resources; a field's name
         * is exactly its resource's name, with no mapping between groups.
         */
        public static final int license_blocked = R.string.license_blocked;
        public static final int license_demo = R.string.license_demo;
        public static final int license_demo_expired = R.string.license_demo_expired;
        public static final int license_development = R.string.license_development;
        public static final int license_development_expired = R.string.license_development_expired;
        public static final int license_device_not_supported = R.string.license_device_not_supported;
        public static final int license_error = R.string.license_error;
        public static final int license_full = R.string.license_full;
        public static final int license_maintenance_expired = R.string.license_maintenance_expired;
        public static final int license_missing = R.string.license_missing;
        public static final int license_nearly_expired = R.string.license_nearly_expired;
        public static final int license_trial = R.string.license_trial;
        public static final int license_trial_expired = R.string.license_trial_expired;
        public static final int license_validation_unavailable = R.string.license_validation_unavailable;
        public static final int manual_license_development_invalid = R.string.manual_license_development_invalid;
        public static final int manual_license_development_valid = R.string.manual_license_development_valid;
        public static final int manual_license_device_id = R.string.manual_license_device_id;
        public static final int manual_license_error = R.string.manual_license_error;
        public static final int manual_license_expired = R.string.manual_license_expired;
        public static final int manual_license_invalid = R.string.manual_license_invalid;
        public static final int manual_license_valid = R.string.manual_license_valid;
        public static final int moas_license_file = R.string.moas_license_file;
        /**
         * Used as a format string by AboutActivity with one argument, the display name text.
         */
        public static final int name_format = R.string.name_format;
        public static final int no_app_found = R.string.no_app_found;
        public static final int no_connection = R.string.no_connection;
        public static final int permission_call_phone_description = R.string.permission_call_phone_description;
        public static final int permission_camera_description = R.string.permission_camera_description;
        public static final int permission_camera_title = R.string.permission_camera_title;
        public static final int permission_contacts_title = R.string.permission_contacts_title;
        public static final int permission_get_accounts_description = R.string.permission_get_accounts_description;
        public static final int permission_location_description = R.string.permission_location_description;
        public static final int permission_location_title = R.string.permission_location_title;
        public static final int permission_phone_title = R.string.permission_phone_title;
        public static final int permission_read_contacts_description = R.string.permission_read_contacts_description;
        public static final int permission_read_phone_state_description = R.string.permission_read_phone_state_description;
        public static final int permission_send_sms_description = R.string.permission_send_sms_description;
        public static final int permission_sms_title = R.string.permission_sms_title;
        public static final int permission_storage_title = R.string.permission_storage_title;
        public static final int permission_write_storage_description = R.string.permission_write_storage_description;
        public static final int permissions_activity_title = R.string.permissions_activity_title;
        public static final int permissions_denied_message = R.string.permissions_denied_message;
        public static final int permissions_dialog_message = R.string.permissions_dialog_message;
        public static final int permissions_dialog_title = R.string.permissions_dialog_title;
        public static final int privacy_policy_version = R.string.privacy_policy_version;
        public static final int preferences_file_name = R.string.preferences_file_name;
        public static final int preferences_import_applied = R.string.preferences_import_applied;
        public static final int preferences_import_failed = R.string.preferences_import_failed;
        public static final int preferences_load_failed = R.string.preferences_load_failed;
        public static final int preferences_loaded_from_file = R.string.preferences_loaded_from_file;
        public static final int retry = R.string.retry;
        public static final int settings_declined_message = R.string.settings_declined_message;
        public static final int source_activation_config = R.string.source_activation_config;
        public static final int source_activation_file = R.string.source_activation_file;
        public static final int source_license_config = R.string.source_license_config;
        public static final int source_license_file = R.string.source_license_file;
        public static final int source_manual = R.string.source_manual;
        /**
         * Although the status_ strings and the status_ colors in ColorIds share name parts, they
         * are unrelated ints from R.string and R.color.
         */
        public static final int status_cannot_validate = R.string.status_cannot_validate;
        public static final int status_expired = R.string.status_expired;
        public static final int status_invalid = R.string.status_invalid;
        public static final int status_nearly_expired = R.string.status_nearly_expired;
        public static final int status_valid = R.string.status_valid;
        public static final int status_valid_unlimited = R.string.status_valid_unlimited;
        public static final int status_validating = R.string.status_validating;
        public static final int tos_version = R.string.tos_version;
        /**
         * The url_ fields hold string resource ids, not addresses; the address text comes only
         * from getString.
         */
        public static final int url_manual = R.string.url_manual;
        public static final int url_privacy_policy = R.string.url_privacy_policy;
        public static final int url_support = R.string.url_support;
        public static final int url_terms_of_use = R.string.url_terms_of_use;
        public static final int url_website = R.string.url_website;
        public static final int validating_license = R.string.validating_license;
        /**
         * Used as a format string by AboutActivity with one argument, the application's full
         * version.
         */
        public static final int version_format = R.string.version_format;
    }

    /**
     * Ids of boolean resources, read with Resources.getBoolean at run time, so their values come
     * from the resources and can differ by resource qualifier rather than being compile-time
     * constants.
     */
    public static final class BooleanIds {
        public static final int ACTIVATION_ENABLED = R.bool.activation_enabled;
        public static final int FEATURE_ENABLED = R.bool.feature_enabled;
        public static final int PREFERENCE_FILTER_ENABLED = R.bool.preference_filter_enabled;
        public static final int PURCHASE_ENABLED = R.bool.purchase_enabled;
        public static final int feedbackEnabled = R.bool.feedbackEnabled;
    }

    /**
     * Id of an integer resource, read with Resources.getInteger.
     */
    public static final class IntegerIds {
        public static final int APP_INTEGER = R.integer.app_integer;
    }

    /**
     * Ids of color resources, not colors. Both are ints, so passing one of these where a color
     * value is expected compiles but shows a wrong color; resolve it with getColor first.
     */
    public static final class ColorIds {
        public static final int status_default = R.color.status_default;
        public static final int status_error = R.color.status_error;
        public static final int status_ok = R.color.status_ok;
        public static final int status_warning = R.color.status_warning;
    }

    /**
     * Holds preference_list_item apart from the other layout ids in the layout class; both hold
     * R.layout ids.
     */
    public static final class LayoutIds {
        public static final int preference_list_item = R.layout.preference_list_item;
    }

    /**
     * The lowercase class name mirrors R's nested class, so AppResources.layout.dialog_info reads
     * like R.layout.dialog_info.
     */
    public static final class layout {
        public static final int activity_manual_license = R.layout.activity_manual_license;
        public static final int ask_permissions_activity = R.layout.ask_permissions_activity;
        public static final int ask_permissions_dialog = R.layout.ask_permissions_dialog;
        public static final int ask_permissions_item = R.layout.ask_permissions_item;
        /**
         * AboutActivity inflates this layout and casts the views version_text, name_text and
         * link_text to TextView. The layout must contain these three as TextViews, or findViewById
         * returns null or the cast fails.
         */
        public static final int dialog_info = R.layout.dialog_info;
        public static final int permission_activity = R.layout.permission_activity;
    }

    /**
     * View ids for findViewById. An id exists in R once any layout declares it, so a field here
     * does not prove that a given layout contains that view.
     */
    public static final class id {
        public static final int button_cancel = R.id.button_cancel;
        public static final int button_done = R.id.button_done;
        public static final int button_request = R.id.button_request;
        public static final int device_id_text = R.id.device_id_text;
        public static final int dialog_close = R.id.dialog_close;
        public static final int dialog_continue = R.id.dialog_continue;
        public static final int dialog_message = R.id.dialog_message;
        public static final int license_input = R.id.license_input;
        public static final int license_validation_view = R.id.license_validation_view;
        /**
         * AboutActivity gives this view a LinkMovementMethod so links in its text respond to taps.
         */
        public static final int link_text = R.id.link_text;
        public static final int name_text = R.id.name_text;
        public static final int permission_checkbox = R.id.permission_checkbox;
        public static final int permission_description = R.id.permission_description;
        public static final int permission_title = R.id.permission_title;
        public static final int status_text = R.id.status_text;
        public static final int submit_button = R.id.submit_button;
        public static final int validation_view = R.id.validation_view;
        /**
         * Receives version_format filled with the full version in AboutActivity.
         */
        public static final int version_text = R.id.version_text;
    }

    /**
     * Ids of xml resources. CommonPreferences_About takes R.xml.preferences_about directly,
     * without going through this class.
     */
    public static final class xml {
        /**
         * PreferenceKeys holds the keys of the preferences in this resource, as its comment refers
         * to res/xml/preferences.xml.
         */
        public static final int preferences = R.xml.preferences;
    }
}
