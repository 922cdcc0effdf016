/*
 * Turns MQTT JSON payloads into TextMsg objects and supports showing them in a WebView. A caller
 * keeps a list of parsed messages. getCurrentDisplayMsg picks the one to show, and getTextMsgUrl
 * turns it into a query-string URL for the bundled textmsg.html page. That URL is loaded into the
 * view from getMqttTextMsgWebView. getNextTextMsgUpdateTime gives the next moment the choice can
 * change, so the caller knows when to run the selection again. The only shared state is the static
 * cached WebView.
 */
package com.sollario.common;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class MqttTextMsgUtils {
    private static final String TAG = MqttTextMsgUtils.class.getSimpleName();
    /**
     * Holds the view handed out by getMqttTextMsgWebView; volatile makes the latest assignment
     * visible to every thread that reads it.
     */
    private static volatile WebView sTextMsgWebView = null;

    /* View id of the text message WebView */
    public static final int ID_TEXT_MSG                     = 1001;

    /* MQTT JSON object keys */
    private static final String STR_MQTT_KEY_ID             = "id";
    /**
     * Values of topic_set; build stores INT_TOPIC_SET_UNKNOW when the payload has no such key.
     */
    private static final int INT_TOPIC_SET_UNKNOW           = -1;
    private static final int INT_TOPIC_SET_ALL              = 0;
    private static final int INT_TOPIC_SET_GROUP            = 1;
    private static final int INT_TOPIC_SET_DEV              = 2;
    private static final String KEY_TOPIC_SET               = "topic_set";
    private static final String KEY_TOPIC                   = "topic";
    private static final String KEY_ACCOUNT                 = "account";
    private static final String KEY_GROUP                   = "group";
    private static final String STR_MQTT_KEY_DATA           = "data";
    private static final String STR_MQTT_KEY_PRIORITY       = "priority";
    private static final String STR_MQTT_KEY_STARTTIME      = "starttime";
    private static final String STR_MQTT_KEY_DUR            = "dur";
    private static final String STR_MQTT_KEY_MSG            = "msg";
    private static final String KEY_OPTIONS                 = "options";

    /* Url parameter keys */
    public static final String TEXTMSG_HTML_PATH            = "file:///android_asset/textmsg.html";
    private static final String STR_TEXTMSG_KEY_TYPE        = "type";
    private static final String STR_TEXTMSG_KEY_TEXT        = "text";
    /* Url values */
    /** IMPORTANT: Make sure the following three values are same as textmsg.html url parameters */
    private static final String STR_TEXTMSG_HIGH            = "high";
    private static final String STR_TEXTMSG_NORMAL          = "normal";
    private static final String STR_TEXTMSG_TYPE_EMERGENCY  = "emergency";

    /**
     * A smaller number is more urgent, because getCurrentDisplayMsg prefers the lower value;
     * getTextMsgUrl maps exactly these three to page type strings.
     */
    public static final int INT_PRIORITY_EMERGENCY          = 1000;
    public static final int INT_PRIORITY_HIGH               = 2000;
    public static final int INT_PRIORITY_NORMAL             = 3000;


    /**
     * One parsed payload: either a timed message to display, or a delete marker that carries only
     * the id and the addressing fields.
     */
    public static class TextMsg {
        private final boolean isCancelMsg;
        private long mStartTime;
        private long mEndTime;
        private long mId;
        private int mPriority;
        private int mTopicSet;
        private String mTopic;
        private String mTextMsg;
        private String mAccount;
        private String mGroup;
        private JSONObject mData;
        private JSONObject mOptions;

        /**
         * Any exception is caught and logged, so null comes back for any failure: a missing id, a
         * data object lacking priority, starttime, dur or msg, an unparsable date, or unparsable
         * options. A payload without data yields a delete marker instead.
         */
        public static TextMsg build(String payload) {
            TextMsg result = null;
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
            try {
                JSONObject jsonObject = new JSONObject(payload);
                // The id is the only required top-level key; getLong throws without it, which
                // makes build return null.
                long id = jsonObject.getLong(STR_MQTT_KEY_ID);
                String topicStr = "";
                String account = "";
                String group = null;
                JSONObject textMsgOpts = null;
                JSONObject dataJsonObj = null;
                // These defaults matter to isValid: an empty account matches any caller account,
                // and a null group skips the group check.
                int topic_type = INT_TOPIC_SET_UNKNOW;

                if (jsonObject.has(KEY_ACCOUNT)) {
                    account = jsonObject.getString(KEY_ACCOUNT);
                }
                if (jsonObject.has(KEY_TOPIC_SET)) {
                    topic_type = jsonObject.getInt(KEY_TOPIC_SET);
                }
                if (jsonObject.has(KEY_TOPIC)) {
                    topicStr = jsonObject.getString(KEY_TOPIC);
                }
                if (jsonObject.has(KEY_GROUP)) {
                    group = jsonObject.getString(KEY_GROUP);
                }

                // Regular text msg
                if (jsonObject.has(STR_MQTT_KEY_DATA)) {
                    dataJsonObj = jsonObject.getJSONObject(STR_MQTT_KEY_DATA);
                    int priority = dataJsonObj.getInt(STR_MQTT_KEY_PRIORITY);
                    String startTimeStr = dataJsonObj.getString(STR_MQTT_KEY_STARTTIME);
                    // A trailing Z for UTC is rewritten as a numeric offset without a colon,
                    // which the Z pattern letter in dateFormat parses. Every Z in the string is
                    // replaced, not only the last one.
                    startTimeStr = startTimeStr.replaceAll("Z", "+0000");
                    long duration = dataJsonObj.getLong(STR_MQTT_KEY_DUR);
                    String textMsg = dataJsonObj.getString(STR_MQTT_KEY_MSG);
                    if (dataJsonObj.has(KEY_OPTIONS)) {
                        // The options value is read as text and parsed again as JSON, so a value
                        // that does not parse makes the whole build fail.
                        String textMsgOptsStr = dataJsonObj.getString(KEY_OPTIONS);
                        textMsgOpts = new JSONObject(textMsgOptsStr);
                    }
                    // A new formatter is made on each call, using the default locale and time
                    // zone; the explicit offset in the string fixes the instant.
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                    Date startTime = sdf.parse(startTimeStr);
                    // dur is in seconds and is scaled to milliseconds, so a start of T ms with dur
                    // 60 ends at T + 60000.
                    result =  new TextMsg(id, priority, startTime.getTime(),
                                    startTime.getTime() + duration*1000,
                                    textMsg, topicStr, topic_type, account, group,
                                    dataJsonObj, false, textMsgOpts);
                } else { // Invalid text msg or delete text msg.
                    // With start and end both 0, isAlive is false for the marker, and
                    // getNextTextMsgUpdateTime skips it, because neither time lies in the future.
                    result = new TextMsg(id, 0, 0, 0, "", topicStr, topic_type, account, group, null, true, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "MqttTextMsgUtils.TextMsg exception:" + e);
            }

            return result;
        }

        /** See TextMsg.build() method */
        TextMsg(long id, int priority, long startTime, long endTime,
                     String textMsg, String topic_str, int topic_set,
                     String account, String group,
                     JSONObject data, boolean isCancelMsg,
                     JSONObject options) {
            this.mId = id;
            this.mPriority = priority;
            this.mStartTime = startTime;
            this.mEndTime = endTime;
            this.mTextMsg = textMsg;
            this.mTopic = topic_str;
            this.mTopicSet = topic_set;
            this.mAccount = account;
            this.mGroup = group;
            this.mData = data;
            this.isCancelMsg = isCancelMsg;
            this.mOptions = options;
        }

        public long getStartTime() {
            return mStartTime;
        }

        public long getEndTime() {
            return mEndTime;
        }

        public long getId() {
            return mId;
        }

        public int getPriority() {
            return mPriority;
        }

        public String getTextMsg() {
            return mTextMsg;
        }

        public int getTopicSet() {
            return mTopicSet;
        }

        public String getTopicStr() {
            return mTopic;
        }

        public String getAccount() {
            return mAccount;
        }

        public String getGroup() {
            return mGroup;
        }

        public JSONObject getData() {
            return mData;
        }

        public JSONObject getOptions() {
            return mOptions;
        }

        /**
         * Example: with caller account "a", a message account of "" or "a" passes and "b" fails,
         * while an empty caller account always fails. Groups are compared only when both sides are
         * non-null.
         */
        public boolean isValid(String account, String group) {
            boolean valid = !TextUtils.isEmpty(account) && (TextUtils.isEmpty(mAccount) || mAccount.equals(account));

            if (group != null && mGroup != null) {
                valid = valid && mGroup.equals(group);
            }

            return valid;
        }

        public boolean isDeleteMsg() {
            return this.isCancelMsg;
        }

        /**
         * Both ends of the window count as alive, so a message is shown at exactly its start and
         * end milliseconds.
         */
        public boolean isAlive() {
            long curTime = System.currentTimeMillis();
            return this.mStartTime <= curTime && this.mEndTime >= curTime;
        }
    }

    /**
     * Integer division, so a height of 1080 gives 108 and any height below 10 gives 0.
     */
    public static int getTextMsgHeight(int height) {
        return height/10;
    }

    /**
     * Picks the alive message to display on screen: the lowest priority value
     * wins, and among equal priorities the highest id.
     */
    public static TextMsg getCurrentDisplayMsg(ArrayList<TextMsg> textMsgList) {
        TextMsg toBeShowMsg = null;
        if (textMsgList != null && !textMsgList.isEmpty()) {
            // Example: priority 2000 with id 5, priority 1000 with id 3, and priority 1000 with id
            // 7 gives priority 1000 with id 7. Null entries and messages outside their time window
            // are skipped. Null comes back when none is alive. Exact ties on both priority and id
            // keep the earlier list entry.
            for (int i = 0; i < textMsgList.size(); i++) {
                TextMsg tmpMsg = textMsgList.get(i);
                if (tmpMsg != null && tmpMsg.isAlive()) {
                    if (toBeShowMsg == null) {
                        toBeShowMsg = tmpMsg;
                    } else {
                        if (toBeShowMsg.getPriority() > tmpMsg.getPriority()) {
                            toBeShowMsg = tmpMsg;
                        } else if (toBeShowMsg.getPriority() == tmpMsg.getPriority()) {
                            if (toBeShowMsg.getId() < tmpMsg.getId()) {
                                toBeShowMsg = tmpMsg;
                            }
                        }
                    }
                }
            }
        }

        return toBeShowMsg;
    }


    public static WebView getMqttTextMsgWebView(final Context context) {
        // The view is shared while callers pass the same context. A new context, such as a
        // recreated Activity, gets a new view, and the old context is let go.
        if (sTextMsgWebView == null || sTextMsgWebView.getContext() != context) {
            // The view does not take focus, touch focus or clicks, and its background is
            // transparent, so whatever is laid out beneath it shows through.
            sTextMsgWebView = new WebView(context);
            sTextMsgWebView.setId(ID_TEXT_MSG);
            sTextMsgWebView.setBackgroundColor(Color.TRANSPARENT);
            sTextMsgWebView.setFocusable(false);
            sTextMsgWebView.setFocusableInTouchMode(false);
            sTextMsgWebView.setClickable(false);
            final WebSettings webSettings = sTextMsgWebView.getSettings();
            // JavaScript and DOM storage are on for the page's own scripts, while file URLs cannot
            // reach other files or origins.
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAppCacheEnabled(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
            webSettings.setDatabaseEnabled(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webSettings.setSaveFormData(false);

            // Setting a WebViewClient keeps navigations inside this view rather than handing them
            // to another app.
            sTextMsgWebView.setWebChromeClient(new WebChromeClient());
            sTextMsgWebView.setWebViewClient(new WebViewClient());
        }

        return sTextMsgWebView;
    }

    /**
     * Returns the earliest future boundary across the list: the start of a pending message or the
     * end of a running one, with 0 meaning no boundary. Example: at now = 100, with message A
     * spanning 150 to 300 and message B spanning 50 to 120, the result is 120. Once 120 passes,
     * the next call gives 150.
     */
    public static long getNextTextMsgUpdateTime(ArrayList<TextMsg> textMsgList) {
        long updateTime = 0;
        long curTime = System.currentTimeMillis();

        if (textMsgList != null && !textMsgList.isEmpty()) {
            for (int i = 0; i < textMsgList.size(); ++i) {
                TextMsg tmpMsg = textMsgList.get(i);
                if (tmpMsg != null) {
                    if (tmpMsg.getStartTime() > curTime) {
                        // 0 serves as "nothing found yet", so the first qualifying time is always
                        // taken.
                        if (updateTime == 0 || updateTime > tmpMsg.getStartTime()) {
                            updateTime = tmpMsg.getStartTime();
                        }
                    } else if (tmpMsg.getEndTime() > curTime) {
                        if (updateTime == 0 || updateTime > tmpMsg.getEndTime()) {
                            updateTime = tmpMsg.getEndTime();
                        }
                    }
                }
            }
        }

        return updateTime;
    }

    /** textmsg.html must be in assets or the method: loadUrl
     *  will be failed.
     */
    public static String getTextMsgUrl(TextMsg msg) {
        // A blank page clears the view when no message is current.
        if (msg == null) {
            return "about:blank";
        }

        int priority = msg.getPriority();
        String typeVal = null;
        String textMsg = msg.getTextMsg();

        // Any other priority, including the 0 of a delete marker, leaves typeVal null and is
        // logged.
        switch (msg.getPriority()) {
            case INT_PRIORITY_EMERGENCY:
                typeVal = STR_TEXTMSG_TYPE_EMERGENCY;
                break;
            case INT_PRIORITY_HIGH:
                typeVal = STR_TEXTMSG_HIGH;
                break;
            case INT_PRIORITY_NORMAL:
                typeVal = STR_TEXTMSG_NORMAL;
                break;
            default:
                Log.e(TAG, "getTextMsgUrl unexpected priority:" + priority);
                break;
        }

        // Uri.Builder encodes each value, so text "Hi there" with priority 2000 gives the asset
        // URL followed by ?type=high&text=Hi%20there.
        Uri.Builder uriBuilder = Uri.parse(TEXTMSG_HTML_PATH)
                                    .buildUpon()
                                    .appendQueryParameter(STR_TEXTMSG_KEY_TYPE, typeVal)
                                    .appendQueryParameter(STR_TEXTMSG_KEY_TEXT, textMsg);

        // Only string-valued options become parameters; numbers, booleans and nested objects are
        // ignored. Order follows key iteration. An option named type or text adds a second
        // parameter of that name rather than replacing the first.
        JSONObject textMsgOpt = msg.getOptions();
        if (textMsgOpt != null) {
            try {
                Iterator<String> keys = textMsgOpt.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (textMsgOpt.get(key) instanceof String) {
                        uriBuilder = uriBuilder.appendQueryParameter(key, (String) textMsgOpt.get(key));
                    }
                }
            } catch (Exception e) {
                // On failure, the URL is still built, keeping whatever parameters were appended
                // before the exception.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        return uriBuilder.build().toString();
    }
}
