/*
 * Unit-tests MqttTextMsgUtils under Robolectric: TextMsg parsing, account and group matching, live
 * time windows, choosing the message to show from a list and when to look again, and the WebView
 * URL and view. The utc and msg helpers build well-formed payloads, with starttime in UTC and dur
 * in seconds, so each test varies only id, priority, timing and extra top-level keys.
 */
package com.sollario.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.sollario.common.MqttTextMsgUtils.TextMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text-message library that the player app uses. */
@RunWith(RobolectricTestRunner.class)
public class MqttTextMsgUtilsTest {

    /**
     * Uses the same pattern and UTC zone as the literal starttime strings in the payloads below.
     */
    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * extra is spliced right after the id, so it must begin with a comma, e.g.
     * ",\"account\":\"acme\""; with "" the message has no account or group.
     */
    private static TextMsg msg(long id, int priority, long start, long durSeconds, String extra) {
        return TextMsg.build("{\"id\":" + id + extra + ",\"data\":{\"priority\":" + priority
                + ",\"starttime\":\"" + utc(start) + "\",\"dur\":" + durSeconds + ",\"msg\":\"m" + id + "\"}}");
    }

    @Test
    public void buildsTimedDeleteAndBadMessages() {
        TextMsg timed = TextMsg.build("{\"id\":1,\"account\":\"acme\",\"topic_set\":0,\"topic\":\"acme/all/textmsg/1000\","
                + "\"data\":{\"priority\":1000,\"starttime\":\"2026-12-16T10:00:00.000Z\",\"dur\":60,\"msg\":\"hi\"}}");
        assertNotNull(timed);
        assertEquals(1797501600000L - 86400000L, timed.getStartTime());
        // dur is in seconds: 60 gives an end 60000 ms after the start.
        assertEquals(timed.getStartTime() + 60000L, timed.getEndTime());
        assertEquals("hi", timed.getTextMsg());
        assertEquals("acme/all/textmsg/1000", timed.getTopicStr());
        assertFalse(timed.isDeleteMsg());

        // An id with no data is a delete marker, and it is not alive.
        TextMsg delete = TextMsg.build("{\"id\":2}");
        assertTrue(delete.isDeleteMsg());
        assertFalse(delete.isAlive());

        // build returns null instead of throwing for non-JSON text, a missing id, an unparsable
        // starttime, and options that are not a valid JSON object string.
        assertNull(TextMsg.build("not json"));
        assertNull(TextMsg.build("{\"data\":{}}"));
        assertNull(TextMsg.build("{\"id\":3,\"data\":{\"priority\":1000,\"starttime\":\"yesterday\",\"dur\":1,\"msg\":\"x\"}}"));
        assertNull(TextMsg.build("{\"id\":4,\"data\":{\"priority\":1000,\"starttime\":\"2026-12-16T10:00:00.000Z\","
                + "\"dur\":1,\"msg\":\"x\",\"options\":\"{bad\"}}"));
    }

    @Test
    public void validByAccountAndGroupAliveByTime() {
        long now = System.currentTimeMillis();
        TextMsg anyone = msg(1, 1000, now - 1000, 60, "");
        // With no account in the message, any non-empty account with no group filter is accepted,
        // but an empty account is rejected.
        assertTrue(anyone.isValid("acme", null));
        assertFalse(anyone.isValid("", null));
        assertTrue(anyone.isAlive());

        TextMsg grouped = msg(2, 1000, now - 1000, 60, ",\"account\":\"acme\",\"group\":\"lobby\"");
        // A grouped message matches its own group or a null group, but not another group or
        // another account.
        assertTrue(grouped.isValid("acme", "lobby"));
        assertTrue(grouped.isValid("acme", null));
        assertFalse(grouped.isValid("acme", "hall"));
        assertFalse(grouped.isValid("other", "lobby"));

        // now must lie inside the window: one starting a minute from now fails, as does one that
        // started 120 s ago and lasted 60 s.
        assertFalse(msg(3, 1000, now + 60000, 60, "").isAlive());
        assertFalse(msg(4, 1000, now - 120000, 60, "").isAlive());
    }

    @Test
    public void picksCurrentMessageAndNextUpdate() {
        long now = System.currentTimeMillis();
        // Among the live messages, priority 1000 is chosen over 3000. Of the two priority-1000
        // messages with the same start, the one with id 2 is expected. Null entries, messages not
        // yet started and expired messages are passed over.
        TextMsg normal = msg(9, 3000, now - 1000, 60, "");
        TextMsg emergencyOld = msg(1, 1000, now - 1000, 120, "");
        TextMsg emergencyNew = msg(2, 1000, now - 1000, 30, "");
        TextMsg future = msg(10, 1000, now + 10000, 60, "");
        TextMsg expired = msg(11, 1000, now - 100000, 10, "");
        ArrayList<TextMsg> list = new ArrayList<>(Arrays.asList(normal, null, emergencyOld, emergencyNew, future, expired));

        assertSame(emergencyNew, MqttTextMsgUtils.getCurrentDisplayMsg(list));
        // The next update is the earliest coming boundary: future starts at now+10000, before any
        // live end (emergencyNew ends at now-1000+30000 = now+29000). Once future is removed, that
        // end comes next.
        assertEquals(future.getStartTime(), MqttTextMsgUtils.getNextTextMsgUpdateTime(list));
        list.remove(future);
        assertEquals(emergencyNew.getEndTime(), MqttTextMsgUtils.getNextTextMsgUpdateTime(list));

        // With only a future and an expired message there is nothing to show; with only an expired
        // one there is no update time either, returned as 0.
        assertNull(MqttTextMsgUtils.getCurrentDisplayMsg(new ArrayList<>(Arrays.asList(future, expired))));
        assertEquals(0, MqttTextMsgUtils.getNextTextMsgUpdateTime(new ArrayList<>(Arrays.asList(expired))));
    }

    @Test
    public void urlCarriesTypeTextAndStringOptionsIntoTheWebView() throws Exception {
        long now = System.currentTimeMillis();
        // options is a JSON string holding an object; its string entry color reaches the URL, but
        // its numeric size does not.
        TextMsg high = TextMsg.build("{\"id\":1,\"data\":{\"priority\":2000,\"starttime\":\"" + utc(now)
                + "\",\"dur\":5,\"msg\":\"Doors close\",\"options\":\"{\\\"color\\\":\\\"red\\\",\\\"size\\\":3}\"}}");
        String url = MqttTextMsgUtils.getTextMsgUrl(high);
        // type follows priority (2000 high, 1000 emergency, 3000 normal), and the text is
        // percent-encoded, with the space as %20.
        assertEquals("file:///android_asset/textmsg.html?type=high&text=Doors%20close&color=red", url);
        assertEquals("about:blank", MqttTextMsgUtils.getTextMsgUrl(null));
        assertTrue(MqttTextMsgUtils.getTextMsgUrl(msg(2, 1000, now, 5, "")).contains("type=emergency"));
        assertTrue(MqttTextMsgUtils.getTextMsgUrl(msg(3, 3000, now, 5, "")).contains("type=normal"));
        // For 1080 the expected height is 108.
        assertEquals(108, MqttTextMsgUtils.getTextMsgHeight(1080));

        // The page's script puts the text in: the view must run it.
        WebView view = MqttTextMsgUtils.getMqttTextMsgWebView(RuntimeEnvironment.getApplication());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // Another context, such as a recreated Activity, gets a view bound to it.
        android.app.Activity activity = org.robolectric.Robolectric.setupActivity(android.app.Activity.class);
        assertSame(activity, MqttTextMsgUtils.getMqttTextMsgWebView(activity).getContext());
    }
}
