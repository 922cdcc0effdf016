package com.sollario.qjetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;

import com.sollario.common.MqttTextMsgUtils.TextMsg;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The cloud link, through the started app and the namespace's mosquitto. */
public class MQTTServiceTest extends DeviceTestBase {
    /**
     * One day in ms: 24 × 3600 × 1000.
     */
    private static final long DAY = 86400000L;
    /**
     * A random account of up to six hex digits, so retained messages left on the broker by other
     * tests don't match this one's topics.
     */
    private final String account = "acct" + Long.toHexString(RANDOM.nextLong() & 0xffffffL);
    /**
     * Guarded by its own monitor, because record adds entries from the MQTT client's callback
     * thread while await reads them on the test thread.
     */
    private final List<String[]> received = new ArrayList<>();
    private MqttClient client;

    @Override
    protected void beforeStart() {
        // Written before the app starts, so its first connect already uses this account.
        putSystem("signeffex_account", account);
        try {
            // The client id includes the per-test serial; the broker would drop an older
            // connection holding the same id.
            client = new MqttClient("tcp://127.0.0.1:1883", "test-" + serial, new MemoryPersistence());
            client.connect();
            // QoS 1 on both wildcards; the second filter covers the account that
            // playerNameAndAccountChangesReannounce switches to.
            client.subscribe(new String[] {account + "/#", account + "2/#"}, new int[] {1, 1},
                    new org.eclipse.paho.client.mqttv3.IMqttMessageListener[] {this::record, this::record});
        } catch (Exception e) {
            // beforeStart cannot throw checked exceptions, so a failed connect is rethrown
            // unchecked and fails the setup.
            throw new IllegalStateException(e);
        }
    }

    private void record(String topic, MqttMessage message) {
        synchronized (received) {
            received.add(new String[] {topic, new String(message.getPayload())});
        }
    }

    @After
    public void closeClient() throws Exception {
        client.disconnect();
        client.close();
    }

    /** Waits for a message on the topic whose payload passes the test; returns its payload. */
    private String await(String topic, Predicate<String> test) throws Exception {
        return await(topic, 0, test);
    }

    /** The same, looking only at the messages received from the given count on. */
    private String await(String topic, int from, Predicate<String> test) throws Exception {
        // A one-slot array lets the lambda hand the match back out.
        String[][] found = new String[1][];
        // The pumpUntil result is ignored; after a 20 s timeout the assertNotNull below fails with
        // the whole received list.
        host.pumpUntil(() -> {
            synchronized (received) {
                // Only entries from index from onward are searched, so passing a size taken
                // earlier skips matches that arrived before it.
                for (String[] msg : received.subList(from, received.size())) {
                    if (msg[0].equals(topic) && test.test(msg[1])) {
                        found[0] = msg;
                        return true;
                    }
                }
                return false;
            }
        }, 20000);
        assertNotNull("no message on " + topic + " in " + received, found[0]);
        return found[0][1];
    }

    private JSONObject awaitJson(String topic, Predicate<JSONObject> test) throws Exception {
        // A payload that is not JSON, or a test that throws, counts as no match instead of ending
        // the wait.
        return new JSONObject(await(topic, payload -> {
            try {
                return test.test(new JSONObject(payload));
            } catch (Exception e) {
                return false;
            }
        }));
    }

    private void awaitOnline() throws Exception {
        awaitJson(account + "/devicestatus/" + serial, obj -> "online".equals(obj.optString("data")));
    }

    /** What a new subscriber to the topic gets at once: the retained message, or null. */
    private String retained(String topic) throws Exception {
        return retained("tcp://127.0.0.1:1883", topic);
    }

    private String retained(String broker, String topic) throws Exception {
        // A different client id from the main client, so the two don't push each other off the
        // broker; a fresh subscriber receives only a retained message, and 2 s without one returns
        // null.
        MqttClient late = new MqttClient(broker, "late-" + serial, new MemoryPersistence());
        java.util.concurrent.BlockingQueue<String> got = new java.util.concurrent.LinkedBlockingQueue<>();
        late.connect();
        try {
            // The listener runs on the client's thread; the blocking queue hands the payload to
            // this one.
            late.subscribe(topic, 1, (t, message) -> got.add(new String(message.getPayload())));
            return got.poll(2, java.util.concurrent.TimeUnit.SECONDS);
        } finally {
            late.disconnect();
            late.close();
        }
    }

    private void publish(String topic, String payload) throws Exception {
        // QoS 1 and not retained, so only subscribers present now receive it.
        client.publish(topic, payload.getBytes(), 1, false);
    }

    /** Retained: the device gets it even if it subscribes to the topic later. */
    private void publishRetained(String topic, String payload) throws Exception {
        client.publish(topic, payload.getBytes(), 1, true);
    }

    private String awaitSetting(String key, Predicate<String> test) throws Exception {
        // Polls for up to 20 s until the key exists and passes the test, then returns the current
        // value in either case, possibly null.
        host.pumpUntil(() -> getSystem(key) != null && test.test(getSystem(key)), 20000);
        return getSystem(key);
    }

    private static String textMsg(long id, int priority, long start, String text) {
        // dur is fixed at 3600 s, so each message stays alive for an hour from its start.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return "{\"id\":" + id + ",\"data\":{\"priority\":" + priority + ",\"starttime\":\""
                + format.format(new java.util.Date(start)) + "\",\"dur\":3600,\"msg\":\"" + text + "\"}}";
    }

    @Test
    public void connectsAndAnnouncesTheDevice() throws Exception {
        String status = await(account + "/devicestatus/" + serial, p -> p.contains("online"));
        assertTrue(status.contains("\"data\":\"online\""));
        JSONObject info = awaitJson(account + "/deviceinfo/" + serial, obj -> obj.has("data")).getJSONObject("data");
        assertEquals(serial, info.getString("serial_number"));
        assertEquals("Lobby", info.getString("player_name"));
        // The network fields are checked for presence only, not for their values.
        assertTrue(info.toString(), info.has("device_ip") && info.has("gateway_ip") && info.has("gateway_mac"));
        // Both announcements are retained: a late subscriber gets exactly the status payload seen
        // live.
        assertEquals(status, retained(account + "/devicestatus/" + serial));
        assertTrue(retained(account + "/deviceinfo/" + serial).contains(serial));

        long now = System.currentTimeMillis();
        // Messages on the device's own sn topic and on the ungroup topic are stored as mqtt_msg_
        // plus the priority, with no suffix for sn and _group for ungroup; topic_set records the
        // scope, 2 for sn and 1 for ungroup.
        publish(account + "/sn/" + serial + "/textmsg/3000", textMsg(1, 3000, now, "device"));
        publish(account + "/ungroup/textmsg/2000", textMsg(2, 2000, now, "ungrouped"));
        assertTrue(awaitSetting("mqtt_msg_3000", v -> v.contains("device")).contains("\"topic_set\":2"));
        assertTrue(awaitSetting("mqtt_msg_2000_group", v -> v.contains("ungrouped")).contains("\"topic_set\":1"));
    }

    @Test
    public void keepsTryingUntilTheBrokerIsReachable() throws Exception {
        // Restarts the app on a broker port where nothing listens yet, to observe its retry loop.
        host.stopService(QJettyService.class.getName());
        SystemProperties.set("persist.sys.qbic-mqtt-server", "tcp://127.0.0.1:1884");
        host.startService(new Intent(app, QJettyService.class));
        // The first connect and the watchdog's first retry both find no broker.
        host.pumpUntil(() -> false, 12000);
        // Needs the mosquitto binary on PATH; its output is discarded, and it is destroyed in
        // finally whatever the outcome.
        Process broker = new ProcessBuilder("mosquitto", "-p", "1884")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue("online once the broker is up", host.pumpUntil(() -> {
                try {
                    // Each poll opens a late client on the new broker; an exception, such as one
                    // raised while the broker is still starting, counts as not yet.
                    String status = retained("tcp://127.0.0.1:1884", account + "/devicestatus/" + serial);
                    return status != null && status.contains("online");
                } catch (Exception e) {
                    return false;
                }
            }, 25000));
        } finally {
            broker.destroy();
        }
    }

    @Test
    public void storesTextMessagesAndRepublishesNewerOnes() throws Exception {
        awaitOnline();
        long now = System.currentTimeMillis();
        String topic = account + "/all/textmsg/1000";
        publish(topic, textMsg(5, 1000, now - 1000, "Fire drill"));
        // A priority-1000 message on the all topic is stored under mqtt_msg_1000_all, with the
        // account and topic added.
        TextMsg stored = TextMsg.build(awaitSetting("mqtt_msg_1000_all", v -> v.contains("Fire drill")));
        assertEquals(5, stored.getId());
        assertEquals(account, stored.getAccount());
        assertEquals(topic, stored.getTopicStr());
        assertTrue(stored.isValid(account, null) && stored.isAlive());

        // The client also receives its own publishes; staleSent then marks where later messages
        // begin, so the first "Fire drill" copy is not matched again.
        await(topic, p -> p.contains("Fire drill"));
        int staleSent;
        synchronized (received) {
            staleSent = received.size();
        }
        // An older id (3 is less than 5) on the same topic: the stored message stays id 5, and the
        // device later republishes id 5 on the topic.
        publish(topic, textMsg(3, 1000, now, "stale"));
        await(topic, p -> p.contains("stale"));
        // Advancing the host clock by 11 s runs the device's delayed republish without a real
        // wait.
        host.advanceClock(Duration.ofSeconds(11));
        await(topic, staleSent, p -> p.startsWith("{\"id\":5,"));
        assertEquals(5, TextMsg.build(getSystem("mqtt_msg_1000_all")).getId());

        publish(account + "/all/textmsg/4000", textMsg(7, 4000, now, "unknown type"));
        publish(topic, "{\"id\":6}");
        // A delete marker {"id":6} replaces the stored message, so the key then holds the delete
        // message instead of being removed.
        assertTrue(TextMsg.build(awaitSetting("mqtt_msg_1000_all", v -> v.startsWith("{\"id\":6"))).isDeleteMsg());
        // Nothing went to the sn-scope key of 1000 or to the _all keys of the other two
        // priorities.
        for (String key : new String[] {"mqtt_msg_1000", "mqtt_msg_2000_all", "mqtt_msg_3000_all"}) {
            assertNull(key, getSystem(key));
        }
    }

    @Test
    public void playGroupMessageMovesTheDeviceToTheGroup() throws Exception {
        awaitOnline();
        // A play_group message carries the group name as data; the device stores it in
        // qbic_play_group and re-announces deviceinfo with that play_group.
        publish(account + "/all/play_group", "{\"id\":1,\"data\":\"lobby\"}");
        assertEquals("lobby", awaitSetting("qbic_play_group", "lobby"::equals));
        awaitJson(account + "/deviceinfo/" + serial, obj -> "lobby".equals(obj.optJSONObject("data").optString("play_group")));
        // Retained so that it is waiting when the device subscribes to the lobby group topic after
        // the move; it is stored under the same _group key as ungroup messages, with the group
        // recorded.
        publishRetained(account + "/group/lobby/textmsg/2000", textMsg(3, 2000, System.currentTimeMillis(), "lobby only"));
        TextMsg stored = TextMsg.build(awaitSetting("mqtt_msg_2000_group", v -> v.contains("lobby only")));
        assertEquals("lobby", stored.getGroup());
    }

    @Test
    public void uploadFilesMessageBroadcastsToTheFileService() throws Exception {
        awaitOnline();
        // options is a JSON string inside the payload and reaches the intent as that string,
        // unparsed.
        publish(account + "/sn/" + serial + "/uploadfiles",
                "{\"id\":8,\"data\":{\"room_name\":\"r1\",\"my_id\":\"m1\",\"options\":\"{\\\"a\\\":1}\"}}");
        Intent[] sent = new Intent[1];
        // Each poll scans all broadcasts so far and keeps the last matching intent.
        host.pumpUntil(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("qbic.intent.action.MQTT_UPLOAD_FILES".equals(intent.getAction())) {
                    sent[0] = intent;
                }
            }
            return sent[0] != null;
        }, 20000);
        assertNotNull(sent[0]);
        assertEquals("com.sollario.fileservice", sent[0].getPackage());
        assertEquals(8L, sent[0].getLongExtra("id", 0));
        assertEquals("r1", sent[0].getStringExtra("room_name"));
        assertEquals("m1", sent[0].getStringExtra("my_id"));
        assertEquals("{\"a\":1}", sent[0].getStringExtra("options"));
    }

    @Test
    public void remoteCallsAreAnsweredOnRccResponse() throws Exception {
        awaitOnline();
        String rcc = account + "/sn/" + serial + "/rcc";
        String response = account + "/rcc_response/" + serial;
        // A remote call names a resource under the API path and a method; the device calls its
        // local web API and replies on rcc_response with the same id, the HTTP status and the body
        // as content.
        publish(rcc, "{\"id\":7,\"data\":{\"resource\":\"public/info/\",\"method\":\"GET\"}}");
        JSONObject data = awaitJson(response, obj -> obj.optLong("id") == 7).getJSONObject("data");
        assertEquals(200, data.getInt("status"));
        // content is a JSON string holding InfoServlet's reply, so it is parsed a second time.
        assertEquals(serial, new JSONObject(data.getString("content")).getJSONObject("results").getString("serial_number"));

        // The content string becomes the POST body, so SettingsServlet sets the play group to
        // "hall".
        publish(rcc, "{\"id\":8,\"data\":{\"resource\":\"settings/play_group\",\"method\":\"POST\",\"content\":\"{\\\"value\\\":\\\"hall\\\"}\"}}");
        assertEquals(200, awaitJson(response, obj -> obj.optLong("id") == 8).getJSONObject("data").getInt("status"));
        assertEquals("hall", getSystem("qbic_play_group"));

        // An empty resource and an unsupported method both get 400; both are published before
        // either reply is awaited, and await matches by id whatever order the replies arrive in.
        publish(rcc, "{\"id\":9,\"data\":{\"resource\":\"\",\"method\":\"GET\"}}");
        publish(rcc, "{\"id\":10,\"data\":{\"resource\":\"public/info/\",\"method\":\"PATCH\"}}");
        assertEquals(400, awaitJson(response, obj -> obj.optLong("id") == 9).getJSONObject("data").getInt("status"));
        assertEquals(400, awaitJson(response, obj -> obj.optLong("id") == 10).getJSONObject("data").getInt("status"));
    }

    @Test
    public void playerNameAndAccountChangesReannounce() throws Exception {
        awaitOnline();
        // The device publishes deviceinfo again when the setting changes, and the setting takes
        // precedence over the "Lobby" property.
        putSystem("qbic_player_name", "Hall");
        awaitJson(account + "/deviceinfo/" + serial, obj -> "Hall".equals(obj.optJSONObject("data").optString("player_name")));

        // Switching the account: the device publishes empty payloads on the old account's info and
        // status topics, then announces under the new one.
        putSystem("signeffex_account", account + "2");
        await(account + "/deviceinfo/" + serial, String::isEmpty);
        await(account + "/devicestatus/" + serial, String::isEmpty);
        await(account + "2/devicestatus/" + serial, p -> p.contains("online"));
        awaitJson(account + "2/deviceinfo/" + serial, obj -> obj.has("data"));
    }

    @Test
    public void storedMessagesAreRepublishedAfterTheFirstConnect() throws Exception {
        awaitOnline();
        long now = System.currentTimeMillis();
        String recent = account + "/all/textmsg/3000";
        String old = account + "/all/textmsg/2000";
        // Seeded straight into Settings.System with topic, topic_set 0 and account filled in; the
        // id equals the start time, so the republish can be recognised by its id.
        putSystem("mqtt_msg_3000_all", new JSONObject(textMsg(now - DAY, 3000, now - DAY, "recent"))
                .put("topic", recent).put("topic_set", 0).put("account", account).toString());
        // Started 200 days ago and lasting an hour, this message is expected never to be
        // republished.
        putSystem("mqtt_msg_2000_all", new JSONObject(textMsg(now - 200 * DAY, 2000, now - 200 * DAY, "old"))
                .put("topic", old).put("topic_set", 0).put("account", account).toString());
        host.stopService(QJettyService.class.getName());
        host.startService(new Intent(app, QJettyService.class));
        // Cleared after the restart, so only messages from the new run are examined.
        synchronized (received) {
            received.clear();
        }
        awaitOnline();
        // Advancing 13 s runs the device's delayed republish of stored messages after the first
        // connect.
        host.advanceClock(Duration.ofSeconds(13));
        assertTrue(await(recent, p -> p.contains("recent")).startsWith("{\"id\":" + (now - DAY) + ","));
        // Another half second of pumping gives a late republish of the old message the chance to
        // appear before the check.
        host.pumpUntil(() -> false, 500);
        synchronized (received) {
            for (String[] msg : received) {
                assertTrue(msg[0], !msg[0].equals(old));
            }
        }
    }
}
