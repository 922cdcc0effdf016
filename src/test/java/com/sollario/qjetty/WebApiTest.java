/*
 * Drives the started app's web API on port 8080 through the request helpers of DeviceTestBase and
 * checks both the JSON replies and the files that land on disk. Uploads name their form field
 * after the content's md5 and byte length; chunked and multi-part uploads add a third number to
 * that name. Each test uploads fresh random bytes, so files cached by earlier tests do not collide
 * with its own. Remote requests pass through token checks that local ones skip. The throttle test
 * writes the static upload rate in ConstantData and puts it back afterwards.
 */
package com.sollario.qjetty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import com.sollario.qjetty.apputils.ConstantData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The web API on port 8080, as the started app serves it. */
public class WebApiTest extends DeviceTestBase {
    /**
     * Directory where finished uploads are stored under their "md5_size" name and where each
     * content URL gets its ".header" file.
     */
    private static final String CACHE = "/data/jarvis/resource/cache/";

    /**
     * Posts one multipart file under the given form field and file name, with any extra raw
     * headers such as Upload-Info. It fails the test unless the status is 200, then returns the
     * first object of the JSON array reply.
     */
    private JSONObject upload(String path, String field, String name, byte[] content, String... headers)
            throws Exception {
        Response resp = http(LOCAL, "POST", path, MULTIPART, multipart(field, name, content), headers);
        assertEquals(resp.toString(), 200, resp.status);
        return new JSONArray(resp.body).getJSONObject(0);
    }

    private static byte[] cached(String name) throws Exception {
        return Files.readAllBytes(new File(CACHE + name).toPath());
    }

    /**
     * Header files are named by the md5 of the content URL's UTF-8 bytes, not by the md5 of the
     * content.
     */
    private static String urlMd5(String url) throws Exception {
        return md5(url.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void uploadStoresFileAndHeaderThenOverwrites() throws Exception {
        byte[] content = randomBytes(5000);
        String name = md5(content) + "_5000";
        // The "_videos" suffix after the size places the file under videos/, so the header below
        // is keyed by the URL .../content/videos/clip.mp4. The data itself is still cached under
        // the bare "md5_5000" name.
        JSONObject result = upload("/v1/upload", name + "_videos", "clip.mp4", content);
        assertEquals("success", result.getString("result"));
        assertArrayEquals(content, cached(name));
        String header = new String(cached(urlMd5("http://localhost:8080/content/videos/clip.mp4") + ".header"),
                StandardCharsets.UTF_8);
        assertTrue(header, header.contains("Content-Length: 5000") && header.contains("MD5-n-Length: " + name));

        // Sending the same field and content a second time replies "overwrite" instead of
        // "success".
        assertEquals("overwrite", upload("/v1/upload", name, "clip.mp4", content).getString("result"));
        // The md5 of a single zero byte cannot match the content, and 4999 is one byte short of
        // the real 5000. Either mismatch alone makes the upload reply "checkfailed".
        assertEquals("checkfailed", upload("/v1/upload", md5(new byte[1]) + "_5000", "x.mp4", content)
                .getString("result"));
        assertEquals("checkfailed", upload("/v1/upload", md5(content) + "_4999", "x.mp4", content)
                .getString("result"));
    }

    @Test
    public void makeFileHeaderReportsCachedFiles() throws Exception {
        byte[] content = randomBytes(100);
        String md5 = md5(content);
        upload("/v1/upload", md5 + "_100", "a.png", content);
        String item = "{\"md5\":\"%s\",\"file_size\":\"%s\",\"file_path\":\"%s\",\"content_type\":\"image/png\"}";
        // Three items, expected to give true, false, false. The first matches the cached file's
        // md5 and size 100. The second points at a .smil path. The third claims 99 bytes for a
        // 100-byte file.
        Response resp = postJson(LOCAL, "/v1/upload/make_file_header", "[" + String.format(item, md5, 100, "img/a.png")
                + "," + String.format(item, md5, 100, "show.smil") + "," + String.format(item, md5, 99, "b.png") + "]");
        JSONArray items = new JSONArray(resp.body);
        assertTrue(items.getJSONObject(0).getBoolean("file_header"));
        assertEquals(0, items.getJSONObject(0).getInt("chunk_length"));
        // A true file_header means a header file now exists for the item's content URL.
        assertTrue(new File(CACHE + urlMd5("http://localhost:8080/content/img/a.png") + ".header").exists());
        assertFalse(items.getJSONObject(1).getBoolean("file_header"));
        assertFalse(items.getJSONObject(2).getBoolean("file_header"));
        // The array is never closed, so the body cannot be parsed and the endpoint answers 400.
        assertEquals(400, postJson(LOCAL, "/v1/upload/make_file_header", "[{\"md5\":1}").status);
    }

    @Test
    public void resumableUploadCompletesChunkByChunk() throws Exception {
        byte[] content = randomBytes(10000);
        byte[] first = java.util.Arrays.copyOfRange(content, 0, 6000);
        byte[] second = java.util.Arrays.copyOfRange(content, 6000, 10000);
        String name = md5(content) + "_10000";
        String info = "Upload-Info: {\"total_bytes\":10000,\"total_md5\":\"" + md5(content)
                + "\",\"total_content_type\":\"video/mp4\",\"total_path\":\"videos/big.mp4\"}";
        // The field reads "md5_length_offset". The first 6000 bytes start at offset 0, and the
        // state query below reports 6000 as the stored chunk length.
        JSONObject result = upload("/v1/upload/chunkedupload", md5(first) + "_6000_0", "big.mp4", first, info);
        assertEquals("chunk", result.getString("file_state"));
        assertEquals("6000", new JSONObject(http(LOCAL, "GET", "/v1/upload/" + name, null, null).body)
                .getString("chunkLength"));

        // Offset 5000 disagrees with the 6000 bytes already stored, so this chunk is refused.
        result = upload("/v1/upload/chunkedupload", md5(second) + "_4000_5000", "big.mp4", second, info);
        assertEquals("checkfailed", result.getString("result"));

        // Offset 6000 continues right after the first chunk. 6000 + 4000 reaches total_bytes
        // 10000, so file_state turns "success" and the whole file appears under "md5_10000".
        result = upload("/v1/upload/chunkedupload", md5(second) + "_4000_6000", "big.mp4", second, info);
        assertEquals("success", result.getString("result"));
        assertEquals("success", result.getString("file_state"));
        assertArrayEquals(content, cached(name));
        // "x" is no md5 and there is no Upload-Info header, so the request is rejected with 400.
        assertEquals(400, http(LOCAL, "POST", "/v1/upload/chunkedupload", MULTIPART,
                multipart("x_1_0", "a", new byte[1])).status);
    }

    @Test
    public void partsMergeOnceAllArrive() throws Exception {
        byte[] content = randomBytes(9000);
        byte[][] parts = {java.util.Arrays.copyOfRange(content, 0, 5000), java.util.Arrays.copyOfRange(content, 5000, 9000)};
        // The trailing "_2" is the part count. After the merge the file is cached without it, as
        // "md5_9000".
        String name = md5(content) + "_9000_2";
        String info = "Upload-Info: {\"part_info\":[],\"total_parts\":2,\"total_bytes\":9000,\"total_md5\":\""
                + md5(content) + "\"}";
        String merge = "/v1/upload/chunk/" + name + "/merge";
        String target = "{\"file_path\":\"videos/merged.mp4\",\"content_type\":\"video/mp4\"}";
        assertEquals("success", upload("/v1/upload/chunk", md5(parts[0]) + "_5000_0", "p0", parts[0], info)
                .getString("result"));
        // Merging while only part 0 has arrived replies "loss", and lose_part lists the missing
        // index 1.
        JSONObject loss = new JSONObject(postJson(LOCAL, merge, target).body);
        assertEquals("loss", loss.getString("result"));
        assertEquals("[1]", loss.getJSONArray("lose_part").toString());

        // Index 2 lies outside total_parts 2, whose valid indexes are 0 and 1, so this part is
        // refused even though its bytes are right.
        assertEquals("checkfailed", upload("/v1/upload/chunk", md5(parts[1]) + "_4000_2", "p2", parts[1], info)
                .getString("result"));
        assertEquals("success", upload("/v1/upload/chunk", md5(parts[1]) + "_4000_1", "p1", parts[1], info)
                .getString("result"));
        // The part listing is expected to show both stored parts before the merge succeeds.
        assertEquals(2, new JSONArray(http(LOCAL, "GET", "/v1/upload/chunk/" + name, null, null).body).length());
        assertEquals("success", new JSONObject(postJson(LOCAL, merge, target).body).getString("result"));
        assertArrayEquals(content, cached(md5(content) + "_9000"));
    }

    @Test
    public void calibrationPatternKeepsItsNameInsideItsFolder() throws Exception {
        byte[] content = randomBytes(300);
        String field = md5(content) + "_300";
        String path = "/v1/upload/videowall_calibration_pattern";
        // Unlike plain uploads, the pattern is stored under the file name it was sent with, inside
        // the calibration folder.
        String name = "pattern-" + field + ".png";
        assertEquals("success", upload(path, field, name, content).getString("result"));
        assertArrayEquals(content, Files.readAllBytes(new File("/data/jarvis/videowall/calibration/" + name).toPath()));
        assertEquals("overwrite", upload(path, field, name, content).getString("result"));
        // A name that climbs out of the folder is refused, and the check below confirms that
        // nothing was written one level up.
        assertEquals("checkfailed", upload(path, field, "../escape.png", content).getString("result"));
        assertFalse(new File("/data/jarvis/videowall/escape.png").exists());
    }

    @Test
    public void uploadStateOfCachedFile() throws Exception {
        byte[] content = randomBytes(42);
        String name = md5(content) + "_42";
        upload("/v1/upload", name, "s.txt", content);
        // Remote state queries need a bearer token; with one, the reply carries the stored name
        // and its byte length.
        JSONObject state = new JSONObject(http(REMOTE, "GET", "/v1/upload/" + name, null, null,
                "Authorization: Bearer " + token()).body);
        assertEquals(name, state.getString("fileName"));
        assertEquals(42, state.getLong("fileLength"));
        // A name that is not in the cache gives 400, even from the local side.
        assertEquals(400, http(LOCAL, "GET", "/v1/upload/no_such_file", null, null).status);
    }

    @Test
    public void throttleBroadcastSetsUploadRateAndUploadsReportProgress() throws Exception {
        // The receiver takes the difference of the two extras as the upload rate: 30000 − 20000 =
        // 10000.
        Intent limit = new Intent().setComponent(new ComponentName(app, ReceiveThrottleLimit.class))
                .putExtra("MAX_SPEED", 30000L).putExtra("USED_SPEED", 20000L);
        app.sendBroadcast(limit);
        host.pump();
        assertEquals(10000L, ConstantData.sUploadSpeed);
        try {
            byte[] content = randomBytes(30000);
            long start = System.currentTimeMillis();
            assertEquals("success", upload("/v1/upload", md5(content) + "_30000", "slow.bin", content)
                    .getString("result"));
            // With the rate at 10000, a 30000-byte upload is expected to take at least 1.5 s. A
            // faster upload means the limit was ignored.
            assertTrue("rate limited", System.currentTimeMillis() - start >= 1500);
        } finally {
            // sUploadSpeed is static and shared by every test, so it is reset even when an
            // assertion above fails.
            ConstantData.sUploadSpeed = ConstantData.sDefaultMaxSpeed;
        }
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
            if (ConstantData.STR_ACTION_START_UPLOAD.equals(sent.getAction())) {
                // The announced total is expected to exceed the 30000-byte payload itself.
                assertTrue(sent.getLongExtra(ConstantData.STR_EXTRA_TOTAL_BYTES, 0) > 30000);
            }
        }
        assertTrue(actions.toString(), actions.contains(ConstantData.STR_ACTION_START_UPLOAD));
        assertTrue(actions.toString(), actions.contains(ConstantData.STR_ACTION_END_UPLOAD));
    }

    private String token() throws Exception {
        // Sets the admin password in the global settings, then exchanges it for a token through
        // the password grant.
        Settings.Global.putString(app.getContentResolver(), "qbic_admin_password", "s3cret");
        Response resp = postJson(REMOTE, "/v1/oauth2/token",
                "{\"grant_type\":\"password\",\"username\":\"admin\",\"password\":\"s3cret\"}");
        assertEquals(resp.toString(), 200, resp.status);
        return new JSONObject(resp.body).getString("access_token");
    }

    @Test
    public void oauth2IssuesAndRefreshesTokens() throws Exception {
        String access = token();
        assertTrue(app.getFileStreamPath("access_token").exists());
        String refresh = new String(Files.readAllBytes(app.getFileStreamPath("refresh_token").toPath()));
        // A restart of the app leaves the pair only in its files.
        com.sollario.qjetty.webapp.SecureFilter.authAccessToken = null;
        com.sollario.qjetty.webapp.SecureFilter.authRefreshToken = null;
        JSONObject renewed = new JSONObject(postJson(REMOTE, "/v1/oauth2/token",
                "{\"grant_type\":\"refresh_token\",\"refresh_token\":\"" + refresh + "\"}").body);
        assertEquals("Bearer", renewed.getString("token_type"));
        // A refresh issues a new access token but hands back the same refresh token.
        assertNotEquals(access, renewed.getString("access_token"));
        assertEquals(refresh, renewed.getString("refresh_token"));

        // The token endpoint accepts only POST. A wrong password, an unknown refresh token and an
        // unparsable body each give 400.
        assertEquals(405, http(REMOTE, "GET", "/v1/oauth2/token", null, null).status);
        assertEquals(400, postJson(REMOTE, "/v1/oauth2/token",
                "{\"grant_type\":\"password\",\"username\":\"admin\",\"password\":\"guess\"}").status);
        assertEquals(400, postJson(REMOTE, "/v1/oauth2/token",
                "{\"grant_type\":\"refresh_token\",\"refresh_token\":\"old\"}").status);
        assertEquals(400, postJson(REMOTE, "/v1/oauth2/token", "{grant_type").status);
    }

    @Test
    public void remoteRequestsNeedTokenUnlessPublicOrLocal() throws Exception {
        String bearer = "Authorization: Bearer " + token();
        // Without a token, or with one that was never issued, a remote request stops at 401. With
        // a valid token it reaches the handler, which answers 400 for the unknown name, just as a
        // local request without a token does.
        assertEquals(401, http(REMOTE, "GET", "/v1/upload/none", null, null).status);
        assertEquals(401, http(REMOTE, "GET", "/v1/upload/none", null, null, "Authorization: Bearer nope").status);
        assertEquals(400, http(REMOTE, "GET", "/v1/upload/none", null, null, bearer).status);
        assertEquals(400, http(LOCAL, "GET", "/v1/upload/none", null, null).status);
        // The public info path needs no token even from the remote side.
        assertEquals(200, http(REMOTE, "GET", "/v1/public/info/", null, null).status);
        // A setting sent as text/plain instead of JSON is refused with 415.
        assertEquals(415, http(LOCAL, "POST", "/v1/settings/play_group", "text/plain",
                "lobby".getBytes(StandardCharsets.UTF_8)).status);

        // Once remote control is off in the settings, remote requests get 400 even on the public
        // path, while local ones still work.
        Settings.Global.putInt(app.getContentResolver(), "qbic_remote_control_enabled", 0);
        assertEquals(400, http(REMOTE, "GET", "/v1/public/info/", null, null).status);
        assertEquals(200, http(LOCAL, "GET", "/v1/public/info/", null, null).status);
    }

    @Test
    public void upnpDescriptionNamesTheDevice() throws Exception {
        // The ampersand must be escaped in the XML. Otherwise the parse below throws and the test
        // fails.
        SystemProperties.set("persist.sys.qbic-player-name", "Lobby & Bar");
        Response resp = http(REMOTE, "GET", "/upnphost/devicedesc.xml", null, null);
        assertEquals(200, resp.status);
        assertTrue(resp.body, resp.body.contains("<serialNumber>" + serial + "</serialNumber>"));
        assertTrue(resp.body, resp.body.contains("<UDN>uuid:" + uuid + "</UDN>"));
        org.w3c.dom.Document description = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(resp.body.getBytes(StandardCharsets.UTF_8)));
        // The friendly name puts the player name in parentheses after a fixed prefix.
        assertEquals("Open Standard Media Player (Lobby & Bar)",
                description.getElementsByTagName("friendlyName").item(0).getTextContent());
    }

    @Test
    public void smilResourcesServeOnlyTheDevice() throws Exception {
        byte[] content = "<smil/>".getBytes(StandardCharsets.UTF_8);
        String name = md5(content) + "_" + content.length;
        upload("/v1/upload", name, "show.smil", content);
        Response local = http(LOCAL, "GET", "/smil/" + name, null, null);
        assertEquals(200, local.status);
        assertEquals("<smil/>", local.body);
        Response remote = http(REMOTE, "GET", "/smil/" + name, null, null);
        // SMIL resources serve only local requests. A remote request gets 401 with a JSON body
        // that has a "detail" field.
        assertEquals(401, remote.status);
        assertTrue(remote.body, new JSONObject(remote.body).has("detail"));
    }

    @Test
    public void deviceInfoIsPublic() throws Exception {
        putSystem("qbic_player_name", "Hall");
        putSystem("qbic_play_group", "lobby");
        // The public info echoes the system settings written just above, together with the
        // device's serial and uuid.
        JSONObject results = new JSONObject(http(REMOTE, "GET", "/v1/public/info/", null, null).body)
                .getJSONObject("results");
        assertEquals(serial, results.getString("serial_number"));
        assertEquals(uuid, results.getString("uuid"));
        assertEquals("BXP-301", results.getString("model_name"));
        assertEquals("Hall", results.getString("player_name"));
        assertEquals("lobby", results.getString("play_group"));
    }

    @Test
    public void playGroupSettingIsWritten() throws Exception {
        assertEquals(200, postJson(LOCAL, "/v1/settings/play_group", "{\"value\":\"lobby\"}").status);
        assertEquals("lobby", getSystem("qbic_play_group"));
        // An unsupported setting name gives 400, and so does a body without a "value" key.
        assertEquals(400, postJson(LOCAL, "/v1/settings/volume", "{\"value\":3}").status);
        assertEquals(400, postJson(LOCAL, "/v1/settings/play_group", "{\"group\":\"x\"}").status);
    }
}
