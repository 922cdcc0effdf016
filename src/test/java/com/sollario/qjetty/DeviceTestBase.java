/*
 * Gives each integration test the same start: it writes system properties for a random serial and
 * UUID, a player name and the MQTT broker, lets the subclass add settings, starts QJettyService in
 * an AndroidHost and waits until port 8080 accepts connections. beforeStart runs after the host
 * exists but before the app starts, so whatever it sets is in place for the app's first reads. The
 * http helper speaks raw HTTP/1.0 over a socket bound to a chosen source address, so filters can
 * see loopback or another address. The random serial keeps one test's MQTT topics and retained
 * messages from matching another's.
 */
package com.sollario.qjetty;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import com.sollario.host.AndroidHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way the device does (QJettyService through the host) with a fresh device
 * identity, and talks HTTP to it on 127.0.0.1:8080, from 127.0.0.1 or from "another address".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    protected static final String LOCAL = "127.0.0.1";
    protected static final String REMOTE = "127.0.0.2";
    protected static final Random RANDOM = new Random();

    /**
     * Hex of the low 32 bits of a random long, e.g. "QBT" + "1a2b3c4d"; there is no zero padding,
     * so it can be shorter.
     */
    protected final String serial = "QBT" + Long.toHexString(RANDOM.nextLong() & 0xffffffffL);
    protected final String uuid = java.util.UUID.randomUUID().toString();
    protected AndroidHost host;
    protected Application app;

    /** Settings the device has before the app starts. */
    protected void beforeStart() {
    }

    @Before
    public void startDevice() throws Exception {
        SystemProperties.set("ro.serialno", serial);
        SystemProperties.set("ro.device.uuid", uuid);
        SystemProperties.set("ro.product.model", "BXP-301");
        SystemProperties.set("ro.product.manufacturer", "Sollario");
        SystemProperties.set("ro.product.name", "bxp301");
        SystemProperties.set("persist.sys.qbic-player-name", "Lobby");
        // The broker the app connects to; MQTTServiceTest restarts the app with another port to
        // test an unreachable broker.
        SystemProperties.set("persist.sys.qbic-mqtt-server", "tcp://127.0.0.1:1883");
        host = new AndroidHost(null);
        app = host.getApplication();
        // Runs after the host and application exist but before QJettyService starts, so subclass
        // settings and broker subscriptions are in place for the app's first reads.
        beforeStart();
        host.startService(new Intent(app, QJettyService.class));
        // Polls a plain connect for up to 10 s, because the server starts only once the
        // PresenceService binding connects, not directly on startService.
        assertTrue("web API up", host.pumpUntil(() -> {
            try (Socket socket = new Socket(LOCAL, 8080)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 10000));
    }

    @After
    public void stopDevice() {
        host.shutdown();
    }

    protected void putSystem(String key, String value) {
        Settings.System.putString(app.getContentResolver(), key, value);
    }

    protected String getSystem(String key) {
        return Settings.System.getString(app.getContentResolver(), key);
    }

    /**
     * The status and trimmed body of one reply; toString gives readable assertion messages such as
     * "400 {...}".
     */
    protected static class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    /** One HTTP/1.0 request to the device from the given address; headers as "Name: value". */
    protected static Response http(String from, String method, String path, String contentType,
                                   byte[] body, String... headers) throws IOException {
        try (Socket socket = new Socket()) {
            // Port 0 lets the system choose the local port; only the source address matters.
            socket.bind(new InetSocketAddress(from, 0));
            socket.connect(new InetSocketAddress(LOCAL, 8080), 5000);
            socket.setSoTimeout(30000);
            // HTTP/1.0 without keep-alive makes the server close after replying, so readAllBytes
            // below returns at end of stream instead of blocking; the 30 s timeout bounds a hang.
            StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n");
            for (String header : headers) {
                head.append(header).append("\r\n");
            }
            // The type and length headers are sent only with a body; contentType is ignored when
            // body is null.
            if (body != null) {
                head.append("Content-Type: ").append(contentType).append("\r\n");
                head.append("Content-Length: ").append(body.length).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            InputStream in = socket.getInputStream();
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int split = text.indexOf("\r\n\r\n");
            // The status is read from fixed columns: in "HTTP/1.1 200 OK" the code is at
            // characters 9 to 11. The body is everything after the first blank line, trimmed,
            // which also drops the line break QResponse prints.
            return new Response(Integer.parseInt(text.substring(9, 12)), text.substring(split + 4).trim());
        }
    }

    protected static Response postJson(String from, String path, String json, String... headers)
            throws IOException {
        return http(from, "POST", path, "application/json", json.getBytes(StandardCharsets.UTF_8), headers);
    }

    protected static final String BOUNDARY = "qjettyTestBoundary";
    protected static final String MULTIPART = "multipart/form-data; boundary=" + BOUNDARY;

    /** A multipart body of one file field. */
    protected static byte[] multipart(String field, String fileName, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One part holds the boundary line, a disposition naming the field and file, an
        // octet-stream type and a blank line, then the raw bytes and the closing boundary ending
        // in "--".
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field
                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    protected static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Lowercase hex, two digits per byte, so a 16-byte digest gives 32 characters; %02x keeps
     * leading zeros, printing 0x0a as "0a".
     */
    protected static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
