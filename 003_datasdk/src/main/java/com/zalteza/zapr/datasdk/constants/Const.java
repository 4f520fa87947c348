/*
 * Holds the shared constants of the data SDK, grouped into nested interfaces by purpose. The
 * groups cover storage keys for configuration and the downloaded settings JSON, algorithm names
 * with numeric codes, native processing states and signal grades, error texts, default service
 * addresses, request and response JSON member names, default timings and limits, log names, upload
 * states, server result codes, notification options and broadcast extras. No member holds state or
 * logic; other code looks values up by name. Each key must therefore match, character for
 * character and case included, the text used on the other side of the store, JSON or broadcast.
 */
package com.zalteza.zapr.datasdk.constants;

/**
 * Nested interfaces declared here without modifiers are implicitly public and static, and every
 * field is implicitly public, static and final, so the repeated modifiers change nothing. All
 * values are compile-time constants, which Java copies into each class that reads them, so a
 * changed value reaches another class only when that class is rebuilt too.
 */
public interface Const {
    /**
     * Declared on Const itself rather than in a nested group, so it is reached as
     * Const.FINGERPRINT_CONTRACT_VERSION, or unqualified in any class that implements Const; it is
     * plain text and is never parsed as a number here.
     */
    public static final String FINGERPRINT_CONTRACT_VERSION = "v1";

    public static final String NOTIFICATION_MESSAGE_AUTO_DETECT_RUNNING = "Auto detect song is running";

    /**
     * Keys for the configuration store. A lookup matches the exact string, so editing a value,
     * rather than a constant name, leaves anything saved under the old text unreachable. Most
     * values are lowercase snake case, but sdkVersion, settingsVersion and sdktype are not, and
     * the last block uses values equal to their constant names.
     */
    interface ConfigDbKeys {
        //Server Parameters
        public static final String IS_DEVICE_REGISTERED = "registered";
        public static final String IS_SDK_ALIVE = "is_sdk_alive";

        //Determines whether the user has opted-in to the SDK
        public static final String IS_USER_OPTED_IN = "is_user_opted_in";
        public static final String IMEI_CAPTURE_ENABLED = "is_imei_capture_enabled";
        public static final String SHOULD_UPLOAD_USER_INFO = "is_user_info_upload_enabled";

        public static final String USER_NAME_STRING = "user_name";
        public static final String USER_GENDER_STRING = "user_gender";
        /**
         * The date-of-birth text follows the pattern stated in Errors.ERROR_DOB_FORMAT_INCORRECT:
         * four-digit year, two-digit month, two-digit day, slash-separated, e.g. 1990/05/21 rather
         * than 21-05-1990.
         */
        public static final String USER_DOB_STRING = "user_dob";
        public static final String USER_YOB_INT = "user_yob";

        public static final String CONFIG_SERVER_ACCESS_TIME = "config_server_access_time";
        public static final String IS_SAMPLING_BASED_ON_FREQ_ARRAY = "is_sampling_based_on_freq_array";
        public static final String TIMESYNC_TIME_OFFSET = "time_offset";
        /**
         * The stored text old_sdk_update_complete differs from the constant name; only the text
         * matters to the store.
         */
        public static final String IS_OLD_SDK_UPDATE_DONE = "old_sdk_update_complete";

        public static final String WIFI_API_USED_TIMESTAMP = "last_wifi_api_used_timestamp";
        public static final String WIFI_SCAN_RESULT_TIMESTAMP = "timestamp_of_wifi_scan_result";

        public static final String REGISTRATION_RETRY_ALARM_TIME = "registration_retry_alarm_time";

        /**
         * Settings JSON param keys
         **/
        public static final String SETTING_JSON_FREQ_IN_MIN = "settings_json_freq";
        public static final String SETTING_SYNC_FREQ = "sync_freq";
        /**
         * SETTING_FREQUENCY and SETTING_DF_FREQUENCY share the text frequency, and
         * SETTING_USE_RTC_WAKEUP and SETTING_DF_USE_RTC_WAKEUP share use_rtc_wakeup. Either
         * constant of a pair reads the same member of whatever JSON object it is applied to; only
         * the object chosen tells them apart.
         */
        public static final String SETTING_FREQUENCY = "frequency";
        /**
         * Most keys from here to SETTING_FINGERPRINT_EXPIRE_TIME have a like-named value in
         * DefaultValues, e.g. STOP_DURATION = 5 beside stop_duration and MAX_BATCH_SIZE = 10
         * beside max_batch_size. A new setting of this kind needs both halves added together.
         */
        public static final String SETTING_STOP_DURATION = "stop_duration";
        public static final String SETTING_STOP_TIME = "stop_time";
        public static final String SETTING_MIN_BATCH_SIZE = "min_batch_size";
        public static final String SETTING_MAX_BATCH_SIZE = "max_batch_size";
        public static final String SETTING_READ_TIMEOUT = "read_timeout";
        public static final String SETTING_CONNECTION_TIMEOUT = "connection_timeout";
        public static final String SETTING_MAX_ROWS_FP_DB = "max_rows_fingerprint";
        public static final String SETTING_READ_TIMEOUT_FINGERPRINT = "read_timeout_fingerprint";
        /**
         * Like-named default DefaultValues.SDK_PRIORITY is 50 * 1000 = 50,000.
         */
        public static final String SETTING_SDK_PRIORITY = "sdk_priority";
        public static final String SETTING_RESET_DATA = "reset_data";
        public static final String SETTING_JNI = "jni";
        public static final String SETTING_LOG_LEVEL = "log_level";
        public static final String SETTING_STOP_SERVICE = "stop_service";
        public static final String SETTING_ENABLE_ANALYTICS = "enable_analytics";
        /**
         * JSON member names are case sensitive, so sdkVersion and settingsVersion must keep their
         * camel case and sdktype its all-lowercase run to match the settings document.
         */
        public static final String SETTING_SDK_VERSION = "sdkVersion";
        public static final String SETTING_SETTINGS_JSON_VERSION = "settingsVersion";
        public static final String SETTING_SDK_TYPE = "sdktype";
        public static final String SETTING_USE_JOB_SCHEDULER = "use_job_scheduler";
        public static final String SETTING_USE_RTC_WAKEUP = "use_rtc_wakeup";
        public static final String SETTING_ACQUIRE_WAKELOCK = "acquire_wakelock";
        public static final String SETTING_USE_GZIP_FOR_FP_UPLOAD = "use_gzip_for_fp_upload";
        public static final String SETTING_FINGERPRINT_GRANULARITY = "fingerprint_granularity";
        public static final String SETTING_FINGERPRINT_COUNT = "fingerprint_count";
        public static final String SETTING_FINGERPRINT_EXPIRE_TIME = "fingerprint_expire_time";

        /**
         * The key text wifi_scan_ttl drops the _in_min of the constant name; its default,
         * DefaultValues.WIFI_SCAN_RESULTS_TTL_IN_MIN, is 60.
         */
        public static final String SETTING_WIFI_SCAN_RESULTS_TTL_IN_MIN = "wifi_scan_ttl";
        public static final String SETTING_WIFI_SCAN_ENABLED = "wifi_scan_enabled";
        /**
         * Prefixed SETTINGS_ rather than SETTING_ like its neighbours; the default
         * DefaultValues.PASS_LOCATION_IN_FINGERPRINT is true.
         */
        public static final String SETTINGS_PASS_LOCATION_IN_FINGERPRINT = "pass_location_with_fingerprint";

        public static final String SETTING_CAPTURE_SETTINGS = "capture_settings";
        public static final String SETTING_UPLOAD_ANALYTICS = "upload_analytics_settings";

        /**
         * Each service from here down to sync has a name key and a url_ key built by prefixing it,
         * e.g. settings_json and url_settings_json. The Urls group holds default addresses for
         * most of the same services.
         */
        public static final String SETTING_SETTINGS_JSON = "settings_json";
        public static final String SETTING_URL_SETTINGS_JSON = "url_settings_json";

        public static final String SETTING_TIMESYNC = "timesync";
        public static final String SETTING_URL_TIMESYNC = "url_timesync";

        public static final String SETTING_SUBMIT_PROGRESSIVE_UPLOAD = "progressive_upload";
        public static final String SETTING_URL_SUBMIT_PROGRESSIVE_UPLOAD = "url_progressive_upload";

        public static final String SETTING_ANALYTICS = "analytics";
        public static final String SETTING_URL_ANALYTICS = "url_analytics";

        public static final String SETTING_SYNC = "sync";
        public static final String SETTING_URL_SYNC = "url_sync";

        public static final String SETTING_ENDPOINTS = "endpoints";
        /**
         * Entries of this array are read with the SETTING_DF_ keys below: hour, frequency and
         * use_rtc_wakeup.
         */
        public static final String SETTING_DYNAMIC_FREQUENCY_ARRAY = "dynamic_frequency";

        /**
         * DefaultValues bounds dynamic frequencies to MIN_DYNAMIC_FREQ..MAX_DYNAMIC_FREQ, 1 to 30
         * hours.
         */
        public static final String SETTING_DF_HOUR = "hour";
        public static final String SETTING_DF_FREQUENCY = "frequency";
        public static final String SETTING_DF_USE_RTC_WAKEUP = "use_rtc_wakeup";

        public static final String SETTING_CURRENT_SAMPLING_FREQUENCY = "current_sampling_frequency";
        public static final String SETTING_CURRENT_RTC_WAKEUP = "current_use_rtc_wakeup";
        public static final String SETTING_COUNTRY = "country";

        public static final String ACTIVE_UPLOAD_ENDPOINT = "active_upload_endpoint";
        public static final String ACTIVE_UPLOAD_URL_ENDPOINT = "url_active_upload_endpoint";

        /**
         * The active_ keys mirror jni, fingerprint_granularity and fingerprint_count for the
         * active matcher. Their defaults in DefaultValues are ACTIVE_MATCHER_DEFAULT_ENABLED true,
         * granularity 1 and count 7, with JniAlgoType.ACTIVE_MATCHER_DEFAULT_JNI as WL3.
         */
        public static final String ACTIVE_MATCHER_CONFIG = "active_matcher_config";
        public static final String ACTIVE_MATCHER_ENABLED = "active_matcher_enabled";

        public static final String ACTIVE_MATCHER_JNI = "active_jni";
        public static final String ACTIVE_MATCHER_FP_GRANULARITY = "active_fingerprint_granularity";
        public static final String ACTIVE_MATCHER_FP_COUNT = "active_fingerprint_count";


        //Config DB keys
        public static final String FREQUENCY_IN_MILISECONDS = "FREQUENCY_IN_MILISECONDS";
        /**
         * Values in this block equal their own constant names, spelling included. Renaming a
         * constant is harmless, but editing its string changes the stored key.
         */
        public static final String FIRST_ALARM_DELAY = "FIRST_ALARM_DELAY";

        /**
         * Differs from the settings key use_rtc_wakeup only by letter case. Java string comparison
         * is case sensitive, so the two are separate keys.
         */
        public static final String USE_RTC_WAKEUP = "USE_RTC_WAKEUP";

        public static final String START_RECORDING_SERVICE = "START_RECORDING_SERVICE";
        public static final String STOP_ACTIVE_MATCHER = "STOP_ACTIVE_MATCHER";
    }

    /**
     * Names and numeric codes pair in declaration order: SC1 = 0, SC2 = 1, WL1 = 2, WL2 = 3, WL3 =
     * 4. Any mapping between them must keep this pairing, and a new type needs both a name and the
     * next free code, 5.
     */
    interface JniAlgoType {
        public final static String JNITYPE_SC1 = "SC1";
        public final static String JNITYPE_SC2 = "SC2";
        public final static String JNITYPE_WL1 = "WL1";
        public final static String JNITYPE_WL2 = "WL2";
        public final static String JNITYPE_WL3 = "WL3";

        /**
         * DEFAULT_JNI_ALGO, ACTIVE_MATCHER_DEFAULT_JNI and DefaultValues.JNI all reference
         * JNITYPE_WL3 instead of repeating its text. They all resolve to WL3, whose code is 4, and
         * follow it if its string changes.
         */
        public static final String DEFAULT_JNI_ALGO = JNITYPE_WL3;

        public static final String ACTIVE_MATCHER_DEFAULT_JNI = JNITYPE_WL3;

        public final static int JNITYPE_SC1_CODE = 0;
        public final static int JNITYPE_SC2_CODE = 1;
        public final static int JNITYPE_WL1_CODE = 2;
        public final static int JNITYPE_WL2_CODE = 3;
        public final static int JNITYPE_WL3_CODE = 4;
    }

    /**
     * Stages come in started/completed pairs for init, process, audio detection and deinit,
     * numbered 0 to 7 in that order, so each completed value is its started value plus one.
     * DSP_NOTHING_DONE is 20, outside 0 to 7, so it cannot collide with any stage.
     */
    interface JniState {
        int DSP_INIT_STARTED = 0;
        int DSP_INIT_COMPLETED = 1;
        int DSP_PROCESS_STARTED = 2;
        int DSP_PROCESS_COMPLETED = 3;
        int DSP_AUDIODETECTION_STARTED = 4;
        int DSP_AUDIODETECTION_COMPLETED = 5;
        int DSP_DEINIT_STARTED = 6;
        int DSP_DEINIT_COMPLETED = 7;
        int DSP_NOTHING_DONE = 20;
    }

    /**
     * Non-negative values grade an analysed signal: 0 not analysed, 1 bad, 2 good. The negatives,
     * -1 and -2, mark results with no grade, so a test of value < 0 separates them from the graded
     * ones.
     */
    interface JniAudioIdentification {
        int SIGNAL_NOT_ANALYZED = 0;
        int SIGNAL_BAD = 1;
        int SIGNAL_GOOD = 2;
        int SIGNAL_INSUFFICIENT_DATA = -1;
        int SIGNAL_OBJECT_NOT_FOUND = -2;
    }

    /**
     * Fixed message texts with no format placeholder such as %s, so each reads as complete on its
     * own.
     */
    interface Errors {
        String INVALID_CONTEXT_INITIALIZE = "Invalid Context passed while initializing. Use ApplicationContext to initialize.";
        String SYNC_SERV_CALL_ERROR = "Error while making SyncServer call";
        String SYNC_SERV_JSON_NULL = "SyncServer call JSON object is null/empty";
        String SYNC_SERV_JSON_ERROR = "Error while generating SyncServer JSON";
        String SYNC_SERV_API_CALL_ERROR = "Error while making sync server api call";
        String SYNC_SERV_ERROR_IN_INSERT = "Error while marking device registered flag in ContentProvider";
        String INVALID_RESPONSE_ERROR = "Invalid response received";
        String ERROR_FETCHING_ADVT_ID = "Error while fetching Advertising Id";
        String ERROR_DOB_FORMAT_INCORRECT = "User Date of Birth string format is incorrect. Correct format is yyyy/MM/dd";
        String ERROR_CHANGING_SDK_STATE_TO_DEAD = "Error changing sdk state to dead";
        String ERROR_CHANGING_SDK_STATE_TO_ALIVE = "Error changing sdk state to alive";
        String ERROR_STARTING_SDK_INTERNAL = "Error while start SDK internal";
        String ERROR_DISABLING_SDK_IN_FOREGROUND = "Error disabling sdk in foreground";

        String ERROR_UPDATING_OLD_SDK_FLAGS = "Error updating sdk flags";
        String ERROR_ENABLING_SDK_IN_FOREGROUND = "Error enabling sdk in foreground";
        String ERROR_ADDING_USER_INFO_PARAMS = "Error setting user info params";
        String ERROR_STARTING_SDK = "Error starting SDK";
        String ERROR_CHECKING_SDK_STATE = "Error checking sdk alive state";
        String ERROR_CHECKING_SDK_OUTOUT_STATE = "Error checking sdk opt-out state";
        String ERROR_CHANGING_STATE_TO_OPT_IN = "Error changing sdk state to opted in";
        String ERROR_CHANGING_STATE_TO_OPT_OUT = "Error changing sdk state to opted out";
        String ERROR_ADDING_CUSTOM_PARAMS = "Error adding custom parameters into DB";
        String ERROR_PROVIDER_URI_NULL = "Provider URI is null";
        String ERROR_COPYING_OPT_OUT_FLAG = "Error copying optout flag from old sdk";
        String ERROR_SWITCH_SDK_STATE = "Error while switching SDK state";
        String ERROR_MARKING_OLD_SDK_COMPLETE_FLAG = "Error marking old sdk complete flag";
    }

    /**
     * Default service addresses. ConfigDbKeys has url_ keys such as url_sync, url_settings_json,
     * url_progressive_upload, url_timesync and url_analytics for most of these services.
     */
    interface Urls {
        String URL_SYNC_SERVER = "https://api.example/sync/v1";
        String URL_SETTING = "https://api.example/settings.json";
        String URL_PROGRESSIVE_UPLOAD = "https://upload.example/submit_sample";
        String URL_ACTIVE_MATCHER = "https://matcher.example/match_progressive";
        String URL_TIMESYNC = "https://upload.example/timesync";
        String URL_ANALYTICS = "https://api.example/viewers/analytics";
    }

    /**
     * JSON member names for the device sync request, covering identity, profile, device, location,
     * network, permission and custom-parameter fields.
     */
    interface SyncServerParam {
        public static final String DEVICE_ID = "device_id";
        public static final String ADVT_ID = "advertising_id";
        public static final String LMT = "lmt";
        public static final String IMEI = "imei";
        public static final String EMAIL = "email";
        public static final String NAME = "name";
        public static final String GENDER = "gender";
        public static final String BIRTHDAY = "birthday";
        public static final String YEAR_OF_BIRTH = "yob";
        public static final String DEVICE_MAKE_AND_MODEL = "device";
        public static final String DEVICE_MAKE = "device_make";
        public static final String DEVICE_MODEL = "device_model";
        public static final String ANDROID_API_LEVEL_INT = "android_version";

        /**
         * lat and long match FingerPrintJsonRequestKey.LOCATION_LATITUDE and LOCATION_LONGITUDE.
         * The accuracy and timestamp keys differ, though: loc_accuracy and loc_timestamp here,
         * against accuracy and timestamp there.
         */
        public static final String LOCATION_LATITUDE = "lat";
        public static final String LOCATION_LONGITUDE = "long";
        public static final String LOCATION_ACCURACY = "loc_accuracy";
        public static final String LOCATION_TIMESTAMP = "loc_timestamp";

        public static final String PACKAGE_NAME = "package_name";
        public static final String APP_VERSION_NUMBER_INT = "version_number";
        public static final String APP_VERSION_NAME = "version_name";
        public static final String SDK_VERSION_INT = "sdk_version";
        public static final String SDK_VERSION_STRING = "sdk_version_name";
        public static final String DEVICE_LANG = "device_lang";
        public static final String SIM_OPERATOR = "sim_operator";

        public static final String NETWORK_OPERATOR = "network_operator";
        public static final String NETWORK_TYPE = "network_type";
        public static final String IS_NETWORK_ROAMING = "is_network_roaming";
        public static final String COUNTRY_CODE = "countrycode";
        public static final String MNC = "mnc";
        public static final String MCC = "mcc";
        public static final String TIMEZONE = "timezone";
        public static final String TIMEZONE_ID = "timezone_id";
        public static final String DEVICE_TIMESTAMP = "device_timestamp";
        public static final String NETWORK_LAC = "network_lac";
        public static final String NETWORK_CID = "network_cid";
        public static final String NETWORK_PSC = "network_psc";
        public static final String AUDIO_PERMISSION = "audio_permission";
        public static final String LOCATION_PERMISSION = "location_permission";
        public static final String SUPPORTED_ABI = "supported_abi";

        public static final String CUSTOM_PARAMS_JSON_ARRAY = "custom_params";
        /**
         * Shares the text name with NAME above. A top-level name and a custom parameter's name can
         * therefore coexist only in different JSON objects.
         */
        public static final String CUSTOM_PARAM_NAME = "name";
        public static final String CUSTOM_PARAM_VALUE = "value";
        public static final String X_CUSTOM_PARAMETERS_MAP = "custom_parameters_map";
        public static final String X_CUSTOM_PARAMETERS_MAP_UPDATED = "custom_parameters_map_updated";
    }

    //Default values of common global resources
    interface DefaultValues {

        /**
         * Defaults, fixed timings, and a few store keys and messages. Millisecond values are built
         * as products, e.g. 60 * 60 * 1000 = 3,600,000. Values typed int sit below
         * Integer.MAX_VALUE (2,147,483,647), but int arithmetic on them overflows sooner:
         * HOURS_IN_MS * 596 = 2,145,600,000 fits, while HOURS_IN_MS * 597 does not.
         */
        public static final int SEC_IN_MILLIS = 1 * 1000;
        /**
         * Typed long, so FREQ * HOURS_IN_MS is computed in long: 4 * 3,600,000 = 14,400,000 ms.
         */
        public static final long FREQ = 4; //in hours

        /**
         * 360 minutes is 6 hours, equal to SYNC_FIRST... rather SYNC_FREQ_IN_MINUTES = 6 * 60.
         * Times MINUTE_IN_MS, which is long, it gives 21,600,000 ms without int overflow.
         */
        public static final int DEFAULT_CONFIG_SETTING_JSON_FREQ_IN_MINUTES = 360; //in minutes
        /**
         * The L suffix applies only to the last factor, so 60 * 60 = 3,600 is computed in int
         * first, then widened to long for the final product of 3,600,000.
         */
        public static final long DEFAULT_CONFIG_ALARM_TIME = 60 * 60 * 1000L; //in milli Seconds

        public static final int SYNC_FREQ_IN_MINUTES = 6 * 60;
        /**
         * 30 * 60 * 1000 = 1,800,000 ms, half an hour, kept as int.
         */
        public static final int ALARM_DURATION_REGISTER_APP = 30 * 60 * 1000; //in milli seconds
        /**
         * ALARM_DURATION_PRIORITY_CHECK_SERVICE, SERVICE_ALIVE_CHECK_PERIOD and HOURS_IN_MS all
         * equal 3,600,000 but are separate constants, so changing one leaves the others unchanged.
         */
        public static final int ALARM_DURATION_PRIORITY_CHECK_SERVICE = 60 * 60 * 1000;

        public static final int WIFI_SCAN_RESULTS_TTL_IN_MIN = 60;
        public static final boolean SETTING_WIFI_SCAN_ENABLED = false;
        public static final boolean PASS_LOCATION_IN_FINGERPRINT = true;

        public static final int SERVICE_ALIVE_CHECK_PERIOD = 60 * 60 * 1000;
        public static final boolean USE_PRIORITY_CHECKER_SERVICE = false;

        /**
         * 20 * 1000 = 20,000 ms.
         */
        public static final int ALARM_DURATION_RESTART_ARIEL_INITIAL = 20 * 1000; //in milli seconds
        public static final long MINUTE_IN_MS = 60000L;
        /**
         * MINUTE_IN_MS and INITIAL_DELAY_IN_MS both hold 60,000 as long; they are independent
         * values despite being equal.
         */
        public static final long INITIAL_DELAY_IN_MS = 60000L;

        /**
         * 7,000 ms here against 15,000 ms for the start from the priority receiver.
         */
        public static final long ARIEL_START_DELAY_IN_MILLISEC = 7000L;
        public static final long ARIEL_START_DELAY_FROM_PRIORITY_RECEIVER = 15000L;

        public static final long CONFIG_ALARM_INITIAL_DELAY_IN_MILLISEC = 5000L;

        public static final int LOW_BATTERY_LEVEL = 15;
        public static final int DEVICE_ON_BATTERY = 0;

        public static final int HOURS_IN_MS = 1 * 60 * 60 * 1000;
        /**
         * 5 * 60 * 1000 = 300,000 ms, five minutes.
         */
        public static final int SYNC_FIRST_ALARM_DELAY = 5 * 60 * 1000; //in millisecond

        public static final boolean IS_ANALYTICS_ADDED = false;

        /**
         * In milliseconds this is 5 * SEC_IN_MILLIS = 5,000.
         */
        public static final int ACTIVE_TIMEOUT_SECONDS = 5;

        /**
         * Also the source of ACTIVE_MATCHER_DEFAULT_FP_COUNT below, so changing it moves both
         * defaults.
         */
        public static final int FINGERPRINT_COUNT = 7;
        public static final int FINGERPRINT_GRANULARITY = 1;
        public static final int STOP_DURATION = 5;
        public static final int STOP_TIME = 1;
        public static final int MIN_BATCH_SIZE = 2;
        public static final int MAX_BATCH_SIZE = 10;
        /**
         * Written as seconds times 1000, in the same form as the millisecond values above: 25,000
         * here, 10,000 for CONNECTION_TIMEOUT and 50,000 for READ_TIMEOUT_FINGERPRINT, twice the
         * general read value.
         */
        public static final int READ_TIMEOUT = 25 * 1000;

        public static final int MAX_ROWS_FINGERPRINT = 240;
        public static final int CONNECTION_TIMEOUT = 10 * 1000;
        public static final int READ_TIMEOUT_FINGERPRINT = 50 * 1000;

        public static final int SDK_PRIORITY = 50 * 1000;
        public static final boolean RESET_DATA = false;

        /**
         * Like the boolean defaults below it, this refers to another constant,
         * JniAlgoType.JNITYPE_WL3, rather than repeating text. Every boolean in this run defaults
         * to false.
         */
        public static final String JNI = JniAlgoType.JNITYPE_WL3;
        public static final String LOG_LEVEL = "none";
        public static final boolean STOP_SERVICE = false;
        public static final boolean USE_JOB_SCHEDULER = false;
        public static final boolean USE_RTC_WAKEUP = false;
        public static final boolean ACQUIRE_WAKELOCK = false;
        public static final boolean USE_GZIP_FOR_FP_UPLOAD = false;
        public static final boolean IS_SAMPLING_BASED_ON_FREQ_ARRAY = false;

        /**
         * A store key rather than a default value, despite its group.
         */
        public static final String LAST_FP_ALARM_TIME = "last_fp_alarm_time";

        /**
         * Ends with an underscore so that text appended to it forms a distinct key per suffix.
         * Values kept in hours between 1 and 30 convert through HOURS_IN_MS to 3,600,000 to
         * 108,000,000 ms, well within int.
         */
        public static final String KEY_DYNAMIC_FREQ = "dynamic_freq_";
        public static final int MIN_DYNAMIC_FREQ = 1;   //In hours
        public static final int MAX_DYNAMIC_FREQ = 30;  //In hours

        /**
         * A store key in camel case, unlike the snake-case keys elsewhere.
         */
        public static final String RESET_ALARM_DUE_TO_DYNAMIC_FREQ_CHANGE = "resetAlarmDueToDynamicFreqChange";
        /**
         * Like-named default for the settings key fingerprint_expire_time.
         */
        public static final int FINGERPRINT_EXPIRE_TIME = 48;

        /**
         * Same text as FingerPrintMatcherType.ACTIVE and PASSIVE, so values from either group
         * compare equal with equals().
         */
        public static final String MODE_ACTIVE = "active";
        public static final String MODE_PASSIVE = "passive";

        public static final String ACTIVE_NO_MATCH_FOUND = "No match found";
        public static final String SERVER_NOT_AVAILABLE = "Demo Server Unavailable";
        public static final String MICROPHONE_UNAVAILABLE = "Microphone unavailable";
        public static final String NETWORK_UNAVAILABLE = "Network unavailable";
        public static final String AUDIO_RECORD_PERM_UNAVAILABLE = "Audio Record permission unavailable";
        public static final String ACTIVE_MATCHER_NOT_ENABLED = "Active matcher not enabled. Check settings.";
        public static final String LIMITED_SERVER_SETUP = "No Result. Limited library demo";

        /**
         * Codes 1001 to 1012 run without gaps, and 0 means no error. All sit above the highest
         * FingerPrintResponseCode value (712) and outside HTTP's 100–599 range, so one int can
         * carry either kind without ambiguity. The messages above share name stems with codes 1009
         * to 1012.
         */
        public static final int ACTIVE_NO_MATCH_ERROR_CODE = 1001;
        public static final int ACTIVE_SONG_DETAILS_EMPTY_ERROR_CODE = 1002;
        public static final int ACTIVE_INVALID_ERROR_CODE = 1003;
        public static final int ACTIVE_INVALID_JSON_ERROR_CODE = 1004;
        public static final int ACTIVE_NULL_RESPONSE_ERROR_CODE = 1005;
        public static final int ACTIVE_HTTP_ERROR = 1006;
        public static final int ACTIVE_TIMEOUT_ERROR_CODE = 1007;
        public static final int ACTIVE_BROADCAST_ERROR_CODE = 1008;
        public static final int MICROPHONE_UNAVAILABLE_ERROR_CODE = 1009;
        public static final int NETWORK_UNAVAILABLE_ERROR_CODE = 1010;
        public static final int AUDIO_RECORD_PERM_UNAVAILABLE_ERROR_CODE = 1011;
        public static final int ACTIVE_MATCHER_NOT_ENABLED_ERROR_CODE = 1012;
        public static final int NO_ERROR_CODE = 0;

        public static final boolean ACTIVE_MATCHER_DEFAULT_ENABLED = true;
        public static final int ACTIVE_MATCHER_DEFAULT_FP_GRANULARITY = 1;
        public static final int ACTIVE_MATCHER_DEFAULT_FP_COUNT = FINGERPRINT_COUNT;

        /**
         * Two literals joined with + still form one compile-time constant string.
         */
        public static final String BROADCAST_RECEIVER_ERROR_MESSAGE = "Broadcast receiver for media matcher not registered. Call setActiveMatchBroadcastReceiver method" +
                " from ZaprMediaMatcher class with proper canonical name of the broadcast receiver registered to receive success/failure responses for media matcher.";

    }

    /**
     * FP_LOG and ACTIVE_LOG share the text fingerprint, so output named through either carries the
     * same name.
     */
    interface LogFileName {
        public static final String INIT_LOG = "init";
        public static final String SYNC_LOG = "sync";
        public static final String PRIORITY_LOG = "priority";
        public static final String FP_LOG = "fingerprint";
        public static final String ACTIVE_LOG = "fingerprint";
        public static final String CONFIG_LOG = "config";
        public static final String FP_COUNT_LOG = "fp_count";
        public static final String FP_RECORDING_LOGS = "audio_recordings";
        public static final String HTTP_LOGS = "http_logs";
    }

    /**
     * TIMESTAMP, WIFI_TIMESTAMP and LOCATION_TIMESTAMP all read timestamp, so each must sit in a
     * different JSON object, such as under wifi_info or location. FINGERPINT_COUNTRY is spelled as
     * it stands.
     */
    interface FingerPrintJsonRequestKey {
        public static final String DEVICE_ID = "device_id";
        public static final String ADVERTISING_ID = "advertising_id";
        public static final String PACKAGE_NAME = "package_name";
        public static final String CONTRACT_VERSION = "contract_ver";
        public static final String FINGERPRINTS_KEY = "fingerprints";
        public static final String FINGERPINT_COUNTRY = "country";
        public static final String FINGERPRINT_ID = "fingerprint_id";
        public static final String ALGO = "algo";
        public static final String NDK_VERSION = "ndk_ver";
        public static final String TIMESTAMP = "timestamp";
        public static final String MATCHER_TYPE = "matcher_type";
        public static final String FINGERPRINT_GRANULARITY = "fingerprint_granularity";
        public static final String FINGERPRINT_COUNT = "fingerprint_count";
        public static final String CONTENT_TYPE_DETECTED = "content_type_detected";
        public static final String SAMPLING_RATE = "sampling_rate";
        public static final String FINGERPRINT = "fingerprint";
        public static final String WIFI_INFO = "wifi_info";
        public static final String WIFI_CONNECTED_NETWORK = "connected_wifi_network";
        public static final String WIFI_SCAN_RESULTS = "scan_results";
        public static final String WIFI_SSID = "ssid";
        public static final String WIFI_BSSID = "bssid";
        public static final String WIFI_TIMESTAMP = "timestamp";
        public static final String WIFI_SIGNAL = "signal";
        public static final String LOCATION = "location";
        public static final String LOCATION_LATITUDE = "lat";
        public static final String LOCATION_LONGITUDE = "long";
        public static final String LOCATION_TIMESTAMP = "timestamp";
        public static final String LOCATION_ACCURACY = "accuracy";
        public static final String MAX_SEQUENCE_NUMBER = "max_sequence_number";
        public static final String SEQUENCE_NUMBER = "sequence_number";

    }

    /**
     * PERCENT_MATCH and KEY_PCT_HASH_MATCHED share the text pct_of_hashes_matched and read the
     * same member. CLUSTER_ID, CHUNK_ID and CLUSTER_TYPE match the FingerPrintResultBroadcast
     * cluster extras, so a value can be passed on under the same name.
     */
    interface FingerPrintJsonResponseKey {
        public static final String KEY_FINGERPRINT_ID = "fingerprint_id";
        public static final String KEY_AUDIO_ID = "audio_id";
        public static final String KEY_TIME_TAKEN_TO_MATCH = "time_taken_to_match";
        public static final String KEY_STATUS_CODE = "status_code";
        public static final String KEY_TIMESTAMP = "timestamp";
        public static final String KEY_ERROR_MSG = "err_msg";
        public static final String KEY_RESPONSES = "responses";
        public static final String KEY_SONG_DETAILS = "song_details";
        public static final String KEY_SONG_TITLE = "song_title";
        public static final String KEY_ALBUM = "album";
        public static final String KEY_ALBUM_ART_URL = "album_art_url";
        public static final String KEY_ARTIST = "artists";
        public static final String KEY_RELEASE_YEAR = "release_year";
        public static final String PERCENT_MATCH = "pct_of_hashes_matched";
        public static final String DEBUG_DETIALS = "debug_details";
        public static final String CLUSTER_ID = "cluster_id";
        public static final String CHUNK_ID = "chunk_id";
        public static final String CLUSTER_TYPE = "cluster_type";
        public static final String KEY_PCT_HASH_MATCHED = "pct_of_hashes_matched";
        public static final String KEY_SEQ_IDS = "seq_ids";
        public static final String KEY_IS_MATCHED = "is_matched";
        public static final String KEY_MATCHER_MODE = "mode";
    }

    /**
     * Uploaded is 0 and pending is 1, so an int left at Java's default 0 reads as uploaded, not
     * pending. By name, 1 and 2 are the states still awaiting a successful upload.
     */
    interface FingerPrintUploadStatus {
        public static final int STATUS_UPLOADED = 0;
        public static final int STATUS_NOT_UPLOADED = 1;   //sample pending for upload
        public static final int STATUS_RETRY = 2;
        public static final int STATUS_UPLOADED_INVALID = 3;
    }

    /**
     * 200 and 503 are standard HTTP statuses. Values of 600 and above lie outside HTTP's 100–599
     * status range, so they can only arrive as application values, such as a status_code field,
     * not as HTTP statuses. All values are distinct, which a switch using them as case labels
     * requires.
     */
    interface FingerPrintResponseCode {
        public static final int OK = 200;                                    //  Http Code.        success
        public static final int SERVER_NOT_AVAILABLE = 503;               // Http Code.        Service Unavailable
        public static final int LIMITED_SETUP_UP = 520;

        public static final int HEALTH_CHECK_FAILED = 601;
        public static final int AUTHORIZATION_FAILED = 602;
        public static final int INVALID_REQUEST = 603;
        public static final int DEPRECATED_REQUEST = 604;
        public static final int NON_READABLE_REQUEST_CONTENT = 605;
        public static final int INVALID_REQUEST_CONTENT = 606;

        public static final int INVALID_MATCHER_TYPE = 702;
        public static final int EMPTY_FINGERPRINT_ID = 703;
        public static final int EMPTY_FINGERPRINT = 704;
        public static final int EMPTY_SEQUENCE_DATA_LIST = 705;
        public static final int INVALID_FINGERPRINT_HEADER = 706;
        public static final int INVALID_FINGERPRINT = 707;
        public static final int INVALID_JNI_RESULT = 708;
        public static final int INVALID_ALGO_TYPE = 712;

        /**
         * 600 and 700 are the unexpected-failure values at the base of the request and matcher
         * hundreds. Declaration order is not numeric, and 712 sits apart from 702 to 711.
         */
        public static final int UNEXPECTED_ERROR_REQUEST_FAILED = 600;

        public static final int INVALID_RESPONSE_CONTENT = 607;
        public static final int INVALID_HANDLER_CONTENT = 608;
        public static final int INTERNAL_SERVER_ERROR_IN_REQUEST = 609;

        public static final int EMPTY_MATCH_RESULTS = 610;
        public static final int UNEXPECTED_ERROR_MATCHER_FAILED = 700;

        public static final int MATCHER_UNAVAILABLE = 701;

        public static final int MATCHER_LOST = 709;
        public static final int MATCH_NOT_ATTEMPTED = 710;
        public static final int INTERNAL_SERVER_ERROR_IN_MATCHER = 711;
    }

    interface FingerPrintMatcherType {
        public static final String ACTIVE = "active";
        public static final String PASSIVE = "passive";
    }

    /**
     * PREF_REGISTERED_FLAG has the same text as ConfigDbKeys.IS_DEVICE_REGISTERED, so both stores
     * use the key registered. The folder path starts with a slash, so appending it to a directory
     * path needs no separator.
     */
    interface OLD_SDK {
        public static final String OLD_SHARED_PREF_NAME = "ZaprPreferences";
        public static final String PREF_OPT_IN_FLAG = "userHasOptedIn";
        public static final String PREF_REGISTERED_FLAG = "registered";

        public static final String ARIEL_SHARED_PREF_NAME = "ZaprAriel";
        public static final String FINGERPRINTS_FOLDER_IN_OLD_SDK = "/Ariel/fingerprints";
    }

    /**
     * Each key pairs with a DEFAULT_ value below. Android never assigns resource id 0, so the
     * default icon id of 0 refers to no resource.
     */
    interface ForegroundNotificationKeys {
        public static final String SHOULD_RUN_IN_FOREGROUND = "SHOULD_RUN_IN_FOREGROUND";
        public static final String CHANNEL_ID = "CHANNEL_ID";
        public static final String CHANNEL_NAME = "CHANNEL_NAME";
        public static final String NOTIFICATION_ICON_RESOURCE_ID = "NOTIFICATION_ICON";
        public static final String NOTIFICATION_ACTION_ACTIVITY = "NOTIFICATION_ACTION_ACTIVITY";
        public static final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";
        public static final String NOTIFICATION_ID_FOREGROUND = "NOTIFICATION_ID_FOREGROUND";

        public static final boolean DEFAULT_SHOULD_RUN_IN_FOREGROUND = false;
        public static final String DEFAULT_CHANNEL_ID = "com.zalteza.zapr";
        public static final String DEFAULT_CHANNEL_NAME = "app";
        public static final int DEFAULT_NOTIFICATION_ICON_RESOURCE_ID = 0;
        public static final String DEFAULT_NOTIFICATION_ACTION_ACTIVITY = "";
        public static final int DEFAULT_NOTIFICATION_ID_FOREGROUND = 0;
    }

    interface BroadcastReceivers {
        public static final String PASSIVE_BROADCAST_RECEIVER_NAME = "passive_audio_matcher_broadcast_receiver";
        public static final String ACTIVE_BROADCAST_RECEIVER_NAME = "active_audio_matcher_broadcast_receiver";
    }

    /**
     * Extra names and action strings for result broadcasts. Receivers match
     * FP_RESULT_ACTION_SUCCESS and FP_RESULT_ACTION_FAILURE by exact text, so changing either
     * stops delivery to filters registered with the old text.
     */
    interface FingerPrintResultBroadcast {
        public static final String FP_MODE = "mode";
        public static final String FP_IS_MATCH = "isMatch";
        public static final String FP_RESULT = "result";
        public static final String FP_ZAPR_MATCH_DETAILS = "zaprMatchDetails";
        public static final String FP_ERROR_CODE = "errorCode";
        public static final String FP_ENCRYPTED_RESULT = "encryptedResult";
        public static final String FP_INTERNAL_IS_ACTIVE = "isActive";
        public static final String FP_CLUSTER_ID = "cluster_id";
        public static final String FP_CHUNK_ID = "chunk_id";
        public static final String FP_CLUSTER_TYPE = "cluster_type";

        public static final String FP_UNKNOWN = "Unknown";
        public static final String FP_DEFAULT_SONG_TITLE = "";
        public static final String FP_DEFAULT_ALBUM_NAME = "";
        public static final String FP_DEFAULT_ARTIST = "";
        public static final String FP_DEFAULT_ALBUM_ART = "";
        public static final String  FP_DEFAULT_RELEASE_YEAR = "";

        public static final String FP_RESULT_ACTION_SUCCESS = "AUDIO_MATCH_SUCCESS";
        public static final String FP_RESULT_ACTION_FAILURE = "AUDIO_MATCH_FAILURE";

    }

    interface Jni {
        /**
         * Pairs by name with the request key ndk_ver.
         */
        public static final int NDK_VERSION = 5;
    }
}
