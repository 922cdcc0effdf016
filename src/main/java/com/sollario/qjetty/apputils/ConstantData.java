package com.sollario.qjetty.apputils;

/**
 * Constant data definition
 */
public class ConstantData {
    // Content Type for response
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_JSON_UTF8 = "application/json;charset=UTF-8";
    public static final String CONTENT_TYPE_XML = "text/xml";
    public static final String CONTENT_TYPE_MULTIPART = "multipart/form-data";
    public static final String CONTENT_TYPE_JPG = "image/jpg";
    public static final String CONTENT_TYPE_PNG = "image/png";

    // Android Context and ContentResolver
    public static final String ANDROID_CONTEXT_ATTRIBUTE  = "com.sollario.qjetty.context";
    public static final String CONTENT_RESOLVER_ATTRIBUTE ="com.sollario.qjetty.contentResolver";

    // QBIC services
    public static final String PRESENCE_SERVICE_ATTRIBUTE ="com.sollario.presence.PresenceService";
    public static final String SERIAL_SERVICE_ATTRIBUTE   ="com.sollario.serial.SerialService";

    // The paths to store upload files
    public static final String STR_UPLOAD_FILE_PATH = "/data/jarvis/resource/cache/";
    public static final String STR_UPLOAD_TEMP_PATH = "/data/jarvis/resource/jetty_cache/";
    public static final String STR_UPLOAD_CHUNK_PATH = "/data/jarvis/resource/chunk/";
    public static final String STR_UPLOAD_VIDEOWALL_CALIBRATION ="/data/jarvis/videowall/calibration/";

    public static final String STR_UPLOAD_ROOT = "data/jarvis/resource";
    public static final String STR_UPLOAD_VIDEOWALL_ROOT = "data/jarvis/videowall";
    public static final String STR_UPLOAD_CHUNKEDUPLOAD_PATH = "data/jarvis/resource/chunkedupload/";

    // The actions for the start and end of writing the upload cache
    public static final String STR_ACTION_END_UPLOAD = "qbic.intent.action.END_WRITE_CACHE";
    public static final String STR_ACTION_START_UPLOAD = "qbic.intent.action.START_WRITE_CACHE";
    public static final String SCREENSHOT_DIR_PATH = "screenshots";

    // For querying upload speed
    public static final String STR_ACTION_QUERY_SPEED = "qbic.intent.action.QUERY_SPEED";

    // The action to upload files via mqtt topic
    public static final String STR_ACTION_MQTT_UPLOAD_FILES = "qbic.intent.action.MQTT_UPLOAD_FILES";

    // The extra string that contains the MQTT messages
    public static final String STR_EXTRA_MQTT_PAYLOAD = "mqtt_payload";

    // Extras carrying the upload progress
    public static final String STR_EXTRA_TOTAL_BYTES = "total_bytes";
    public static final String STR_EXTRA_CUR_BYTES   = "cur_bytes";

    public static long sDefaultMaxSpeed = 2600*1000L;
    public static long sUploadSpeed = sDefaultMaxSpeed;
}
