/*
 * Shared string constants for the event-logging layer, plus one lookup map: event categories,
 * action names, ad formats, orientations, event types, network types, severities, and the short
 * key names that label event and device fields. Only the map holds behaviour; everything else is a
 * compile-time constant. The uncaught-exception handler reads three of these constants. On a crash
 * it opens the preference file named by SHARED_PREFERENCES_NAME, writes true under IS_FATAL and
 * the exception text under EXCEPTIONS, and commits these before it logs a fatal crash event.
 */
package com.zalteza.zapr.basesdk.event.eventutils;

import java.util.HashMap;

/**
 * Every field in an interface is implicitly public static final, so the explicit modifiers on some
 * constants change nothing. String constants like these are inlined into the classes that read
 * them, so changing a value means recompiling those classes too.
 */
public interface EventConstants {

    String COMMON = "common";
    String EVENT = "events";
    public static final String UPLOAD_FAILED_MESSAGE = "Failed to upload event logs";
    /**
     * The exception handler stores true under this key with putBoolean, so any reader must use
     * getBoolean with the same key and the same preference file.
     */
    public static final String IS_FATAL = "isFatal";
    /**
     * A multi-character token, so a lone '@' in text never matches it on its own.
     */
    public static final String EVENT_STRING_SEPARATOR = "@ZAPR@";
    public static final String EXCEPTIONS = "exceptions";
    /**
     * The exception handler opens this file with mode 0, the private mode. A reader must open it
     * under this exact name to see the saved crash flag and exception text.
     */
    public static final String SHARED_PREFERENCES_NAME = "ZAPR_DEBUG_SHARED_PREF";


    public static final String AD_OPENING_IN_NATIVE_BROWSER = "ad_open_native_browser";

    /**
     * Java names are case-sensitive and types live apart from fields, so this lowercase nested
     * interface does not clash with the String constant EVENT above.
     */
    interface event {
        String ADS = "ads";
        String DATA = "data";
        String ACTIVE_MATCH = "active_match";
        String ANALYTICS = "analytics";
        String WARNING = "analytics_warning";
    }

    /**
     * Renaming a field here only touches source code. Editing a value changes the string every
     * caller receives, and compares against.
     */
    public interface Action {

        String NET_REQUEST_JSON_ERROR = "net_request_json_error";
        String AD_REQUESTED = "ad_requested";
        String AD_REQUEST_SENT = "ad_request sent";
        String AD_RESPONSE_RECEIVED = "ad_response_received";
        String AD_FAILED = "ad_failed";
        String AD_CACHED = "ad_cached";
        String AD_CACHING = "ad_caching";
        String AD_SHOWING_FAILED = "ad_showing_failed";
        String AD_SHOWING = "ad_showing";
        String AD_SHOWN = "ad_shown";
        String AD_CLOSED = "ad_closed";

        //video related event
        String VAST_AD_PARSING = "vast_ad_parsing";
        String VAST_ERROR = "vast_error";
        String VAST_PARSE_ERROR = "vast_parse_error";
        String VAST_AD_PLAYING = "vast_ad_playing";
        String VAST_AD_FINISHED = "vast_ad_finished";
        String VAST_PLAYBACK_FAILED = "video_playback_failed";
        String VAT_WRAPPER_LIMIT_ERROR = "vast_wrapper_limit_error";

        String AD_CLICKED = "ad_clicked";
        String UNDEFINED_ERROR = "undefined_error";
        String DESTROY = "destroy";
        String NETWORK_FAILED = "network_failed";
        String NETWORK_FAILED_WHILE_CACHING = "network_failed_while_caching";
        String DATA_SDK_START = "data_sdk_start";

        String DATA_SDK_STOP = "data_sdk_stop";
        String DATA_POLICY_DIALOG_SHOWN = "policy_dialog_shown";
        String DATA_POLICY_DIALOG_ERROR = "policy_dialog_error";
        String DATA_OPT_OUT = "opt-out";
        String DATA_OPT_IN = "opt_in";
        String DATA_PERMISSION_DIALOG_SHOWN = "permission_dialog_shown";
        String DATA_USER_NOT_REGISTERED = "user_not_registered";
        String DATA_USER_REGISTRATION_STARTING = "user_registration_starting";
        String DATA_USER_ALREADY_REGISTERED = "user_already_registered";
        String DATA_USER_REGISTERING = "user_registered";
        String DATA_USER_REGISTRATION_SUCCESSFUL = "user_sync_registration_successful";
        String DATA_USER_REGISTRATION_UNSUCCESSFUL = "user_sync_registration_unsuccessful";

        String DATA_ACTION_DESTROY = "action_destroy";
        String DATA_ACTION_START = "action_start";

        String DATA_ACTION_CHANGE_FREQUENCY = "action_change_frequency";

        String DATA_ACTION_INITIAL_START = "action_initial_start";

        String DATA_ACTION_CANCEL_ALARMS = "action_cancel_alarms";

        String DATA_ACTION_RESET_ALARMS = "action_reset_alarms";

        String DATA_ACTION_OLD_SDK_UPDATE_DONE = "old_sdk_update_done";

        String DATA_ACTION_OLD_SDK_UPDATE_FAILED = "old_sdk_update_failed";

        String DATA_ERROR_RECORDING_AUDIO = "error_recording_audio";

        String DATA_ERROR_STARTING_RECORDING_AUDIO = "error_starting_recording_audio";

        String DATA_ERROR_START_SDK_INTERNAL = "error_starting_sdk";

        String DATA_ERROR_OLD_SDK_UPDATE = "error_old_sdk_update";

        String DATA_ERROR_OLD_SDK_UPDATE_COPY_FLAG = "error_old_sdk_update_copy_flag";

        String ERROR_SYNC_SERVICE_SUCCESS_CALLBACK = "error_sync_success_callback";

        String ERROR_ARIEL_INITIAL_START = "error_ariel_initial_start";

        String ERROR_ARIEL_START = "error_ariel_start";

        String ERROR_GENERATING_FINGERPRINT = "error_generating_fingerprint";

        String DATA_RECORDING_SKIPPED_IN_STOP_TIME = "skipped_recording_in_stop_time";

        String DATA_RECORDING_SKIPPED_FREQUENT_ALARM = "skipped_recording_alarm_too_soon";

        String DATA_STOP_SERVICE_NO_PERMISSION = "ariel_stopped_no_permission";

        String DATA_SYNC_CALL_SUCCESSFUL = "sync_server_call_successful";

        String DATA_SYNC_CALL_UNSUCCESSFUL = "sync_server_call_unsuccessful";

        /**
         * This group and the DATA_UPDATE_ARIEL_SETTINGS group below hold distinct string values,
         * so the two are not interchangeable.
         */
        String UPDATE_CONFIG_SETTINGS_START = "update_config_settings_start";
        String UPDATE_CONFIG_SETTINGS_FAILED = "update_config_settings_failed";
        String UPDATE_CONFIG_SETTINGS_SUCCESSFUL = "update_config_settings_successful";
        String UPDATE_CONFIG_SETTINGS_NEW_FETCHED = "update_config_settings_new_fetched";
        String PARSING_NEW_SETTINGS_FAILED = "parsing_new_settings_failed";

        String DATA_UPDATE_ARIEL_SETTINGS_SERVICE_START = "update_ariel_settings_service_start";
        String DATA_UPDATE_ARIEL_SETTINGS_FAILED = "update_ariel_settings_failed";
        String DATA_UPDATE_ARIEL_SETTINGS_SUCCESSFUL = "update_ariel_settings_successful";
        String DATA_NEW_SETTINGS_FETCHED = "new_settings_fetched";
        /**
         * Only the case of one letter separates this value from PARSING_NEW_SETTINGS_FAILED, so
         * telling the two apart needs a case-sensitive comparison such as equals, not
         * equalsIgnoreCase.
         */
        String DATA_PARSE_NEW_SETTINGS_FAILED = "parsing_new_Settings_failed";

        String DATA_UPDATING_LOCATION = "updating_location_to_server";
        String DATA_UPDATED_LOCATION = "updating_location_to_server_completed";
        String DATA_UPDATING_LOCATION_FAILED = "update_location_to_server_failed";

        String DATA_STARTING_RECORDING = "starting_recording";
        String DATA_CALL_IN_PROGRESS = "call_in_progress_not_recording";
        String DATA_FINISHING_RECORDING = "finishing_recording";
        String DATA_DAT_FILE_WRITE_FAILED = "failed_writing_dat_file";
        String DATA_DAT_FILE_NO_DATA = "no_fingerprint_data";
        String DATA_SAVED_FP_TO_DB = "saved_fingerprint_to_db";
        String DATA_ERROR_SAVING_FP_TO_DB ="error_saving_fingerprint_to_db";
        String DATA_ERROR_UPLOADING_FP_BATCH = "error_uploading_fp_batch";
        String DATA_ERROR_FP_JSON = "error_generating_fp_json";
        String DATA_FP_UPLOAD_CYCLE_COMPLETE ="fingerprint_upload_cycle_complete";
        String DATA_DELETED_UPLOADED_ENTRIES = "deleted_uploaded_fingerprints_from_db";
        String DATA_FP_GENERATION_ERROR = "fingerprint_landmarkx_null";
        String DATA_PASSIVE_MATCH_SUCCESS = "passive_match_success";
        String DATA_PASSIVE_MATCH_FAILURE = "passive_match_failure";

        String SETTINGS_REQUEST_SENT = "settings_request_sent";
        String SETTINGS_REQUEST_SENDING_ERROR = "settings_request_sending_error";
        String SETTINGS_RESPONSE_RECEIVED = "settings_response_received";
        String SETTINGS_RESPONSE_PARSED = "settings_response_parsed";
        String SETTINGS_RESPONSE_PARSING_FAILED = "settings_response_parsing_failed";

        String ACTIVE_MATCH_STARTED = "active_match_started";
        String ACTIVE_MATCH_SUCCESS = "active_match_success";
        String ACTIVE_MATCH_FAILED = "active_match_failed";
        String ACTIVE_MATCH_TIMED_OUT = "active_match_timed_out";
        String ACTIVE_MATCH_ERROR_RECORDING_AUDIO = "active_match_error_recording_audio";

    }

    /**
     * The values are lowercase words; a caller matching an ad format must compare against these
     * exact strings.
     */
    public interface AdFormat {

        String BANNER = "banner";

        String INTERSTITIAL = "interstitial";

        String VIDEO = "video";
    }

    /**
     * The field names are lowercase but the values are uppercase: Orientation.portrait is the
     * string "PORTRAIT". Any match has to use the value, not the field name.
     */
    public interface Orientation {
        String portrait = "PORTRAIT";
        String landscape = "LANDSCAPE";
    }


    /**
     * The handler logs its crash through a logCrash call and does not pass these strings itself,
     * so nothing shown ties CRASH to that path.
     */
    public interface EventType {
        String DEBUG = "debug";
        String CRASH = "crash";
    }


    /**
     * final fixes only the reference; the map's contents are set by the initializer below. The
     * keys are the integers 0 through 6 with no gaps, so get returns null for any other integer,
     * negative ones included.
     */
    public static final HashMap<Integer, String> NetworkConnectionTypeMap =
            new HashMap<Integer, String>() {
                {
                    // This instance initializer of the anonymous HashMap subclass runs once, when
                    // EventConstants is first initialized. For example, get(5) gives
                    // NetConnectionType.threeG, the string "3G". Key 3 maps to "UNKNOWN", not to a
                    // cellular generation, and key 0 means no network at all.
                    put(0, NetConnectionType.noNetwork);
                    put(1, NetConnectionType.ethernet);
                    put(2, NetConnectionType.wifi);
                    put(3, NetConnectionType.unknown);
                    put(4, NetConnectionType.twoG);
                    put(5, NetConnectionType.threeG);
                    put(6, NetConnectionType.fourG);
                }
            };

    /**
     * The map above can name these fields before their declaration because they are compile-time
     * constants, already resolved when the map is filled.
     */
    public interface NetConnectionType {
        String twoG = "2G";
        String threeG = "3G";
        String fourG = "4G";
        String wifi = "WIFI";
        String ethernet = "ETHERNET";
        String unknown = "UNKNOWN";
        String noNetwork = "NO_NETWORK";
    }

    /**
     * The exception handler passes the literal "fatal" to setSeverity, which equals FATAL. Editing
     * FATAL here would not change what that call sends.
     */
    public interface Severity {
        String FATAL = "fatal";
        String NONFATAL = "nonfatal";
    }

    /**
     * Short camelCase key names for the fields of an event record, grouped by what they describe.
     * Each value must stay unique within a record, or two fields would overwrite each other under
     * one key.
     */
    public interface ConstantKeys {

        /**************************************
         * Constant values for Bundle
         **************************************/
        String BUNDLE_KEY = "bundle";

        /**
         * The device identity keys follow: Android ID, advertising ID, SDK and app versions, app
         * name, OS, and device model, make, hardware and screen density.
         */
        public static final String ANDROID_ID_KEY = "androidId";

        public static final String ADV_ID_KEY = "advtId";

        public static final String SDK_VERSION_KEY = "sdkVer";

        public static final String APP_VERSION_KEY = "appVer";

        public static final String APPLICATION_NAME_KEY = "appName";

        public static final String OS_NAME = "osForkName";
        public static final String DEVICE_MODEL_KEY = "devModel";

        public static final String DEVICE_MAKE_KEY = "devMake";

        public static final String DEVICE_HARDWARE_KEY = "devHwv";

        public static final String DEVICE_DENSITY_PPI_KEY = "devDensityPpi";

        public static final String OS_VERSION_KEY = "osForkVer";

        public static final String API_LEVEL_KEY = "apiLevel";

        public static final String IS_DEVICE_ROOTED = "isRooted";

        /**
         * Permission keys use a "has" prefix, one each for audio, location, storage and phone
         * state.
         */
        public static final String PERMISSION_AUDIO_KEY = "hasAudioPerm";
        public static final String PERMISSION_LOCATION_KEY = "hasLocPerm";
        public static final String PERMISSION_STORAGE_KEY = "hasStoragePerm";
        public static final String PERMISSION_PHONE_STATE_KEY = "hasPhStatePerm";

        /**
         * Fields of each event entry: its identifiers, its type, category and action, two free
         * parameters, its data, a message and a timestamp.
         */
        public static final String REQUEST_ID_KEY = "requestId";
        public static final String EVENT_ID_KEY = "eventId";
        public static final String EVENT_TYPE_KEY = "eventType";
        public static final String EVENT_KEY = "event";
        public static final String ACTION_KEY = "action";
        public static final String PARAM1_KEY = "param1";
        public static final String PARAM2_KEY = "param2";
        /**
         * Its value "data" is the same string as event.DATA. A reader has to know whether "data"
         * is standing as a key or as a category.
         */
        public static final String EVENT_DATA_KEY = "data";
        public static final String EVENT_MSG_KEY = "msg";
        public static final String TIMESTAMP_KEY = "timestamp";

        public static final String AD_TRACK_LIMIT_KEY = "advtLmt";

        public static final String CARRIER_NAME_KEY = "carrierName";

        /**
         * NET_CONNECTION_KEY and NET_CONN_TYPE_KEY are separate keys. A network type string such
         * as "WIFI" from the map above belongs under NET_CONN_TYPE_KEY.
         */
        public static final String NET_CONNECTION_KEY = "hasNetConn";
        public static final String NET_CONN_TYPE_KEY = "netConnType";

        public static final String DEVICE_ORIENTATION_KEY = "devOrientation";

        public static final String DEV_LOCALE_KEY = "devLocale";
        public static final String DEV_COUNTRY_KEY = "devCountry";

        /**
         * LATITUDE_KEY and LONGITUDE_KEY are written in short form, "lat" and "long"; the location
         * age and accuracy keys beside them follow the same pattern.
         */
        public static final String LATITUDE_KEY = "lat";
        public static final String LONGITUDE_KEY = "long";
        public static final String LOCATION_AGE_KEY = "locAge";
        public static final String LOCATION_ACCURACY_KEY = "locAcc";

        /**
         * Memory fields: total memory, available memory and a low-memory flag.
         */
        public static final String TOTAL_MEM_KEY = "totalMem";
        public static final String AVAILABLE_MEM_KEY = "availMem";
        public static final String IS_LOW_MEM_KEY = "isLowMem";

        /**
         * Request-scoped fields: the request URL, the ad unit, and the ad format, which takes a
         * value from AdFormat.
         */
        public static final String REQUEST_URL_KEY = "requestUrl";
        public static final String AD_UNIT_ID_KEY = "adUnitId";
        public static final String AD_FORMAT_KEY = "adFormat";
    }
}
