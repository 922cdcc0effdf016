package com.sollario.host;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.sollario.common.MqttTextMsgUtils;
import com.sollario.common.MqttTextMsgUtils.TextMsg;
import com.sollario.presence.PresenceService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * Host stand-in: a whole running device, hosted by Robolectric. It prints the app's log and each
 * broadcast the app sends, and reads adb-shell-like lines on standard input:
 *   settings put|get system|global KEY [VALUE]    setprop KEY VALUE    getprop KEY
 *   am startservice -n com.sollario.qjetty/.QJettyService
 *   am broadcast -n com.sollario.qjetty/.ReceiveThrottleLimit --el KEY N ...
 *   am stopservice -n com.sollario.qjetty/.QJettyService
 * It also plays two callers of the app:
 *   presence enable|disable                      (setPresenceEnabledState)
 *   presence pir I [check]                       (getPirStatus)
 *   presence light I [red|green] [check]         (getLightStatus / setLightStatus)
 *   presence mode I [enable|disable] [check]     (getLightMode / setLightMode)
 *   textmsg                                      (the player: the text message to show now)
 * and one line for the simulated hub:  hub pir N someone|nobody
 * Run it with scripts/device; end it with "quit" or the end of the input.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    private static final String[] TEXT_MSG_KEYS = {
        "mqtt_msg_1000", "mqtt_msg_2000", "mqtt_msg_3000",
        "mqtt_msg_1000_all", "mqtt_msg_2000_all", "mqtt_msg_3000_all",
        "mqtt_msg_1000_group", "mqtt_msg_2000_group", "mqtt_msg_3000_group"};

    private AndroidHost mHost;

    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(Device.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        mHost = new AndroidHost(System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.put(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            mHost.pump();
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null || line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            if (line.trim().equals("quit")) {
                break;
            }
            System.out.println("> " + line);
            try {
                System.out.println(execute(line.trim().split("\\s+")));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        mHost.shutdown();
    }

    private String execute(String[] w) {
        android.content.ContentResolver resolver = mHost.getApplication().getContentResolver();
        // Any namespace other than global, including secure, is read and written here as system,
        // whereas the adb settings command keeps secure as a table of its own.
        switch (w[0] + " " + (w.length > 1 ? w[1] : "")) {
            case "settings put":
                boolean put = w[2].equals("global")
                        ? Settings.Global.putString(resolver, w[3], w.length > 4 ? w[4] : "")
                        : Settings.System.putString(resolver, w[3], w.length > 4 ? w[4] : "");
                return put ? "ok" : "failed";
            case "settings get":
                return String.valueOf(w[2].equals("global")
                        ? Settings.Global.getString(resolver, w[3])
                        : Settings.System.getString(resolver, w[3]));
            case "am startservice":
                mHost.startService(new Intent().setComponent(component(w)));
                // The real am startservice prints the whole Intent after "Starting service:",
                // while this prints only the short component name.
                return "Starting service: " + component(w).flattenToShortString();
            case "am stopservice":
                mHost.stopService(component(w).getClassName());
                return "Stopping service: " + component(w).flattenToShortString();
            case "am broadcast":
                Intent intent = new Intent().setComponent(component(w));
                // Only --el extras are read, each as a long, and all other extra flags such as
                // --es or --ei are passed over with their words ignored, whereas the real am adds
                // those extras to the intent.
                for (int i = 0; i + 2 < w.length; i++) {
                    if (w[i].equals("--el")) {
                        intent.putExtra(w[i + 1], Long.parseLong(w[i + 2]));
                    }
                }
                mHost.getApplication().sendBroadcast(intent);
                return "Broadcasting: " + intent;
            case "hub pir":
                mHost.getHub().setOccupied(Integer.parseInt(w[2]), w[3].equals("someone"));
                return "ok";
            default:
                break;
        }
        switch (w[0]) {
            case "setprop":
                SystemProperties.set(w[1], w.length > 2 ? w[2] : "");
                return "ok";
            case "getprop":
                return SystemProperties.get(w[1]);
            case "presence":
                return presence(w);
            case "textmsg":
                return textMsg(resolver);
            default:
                return "unknown command: " + String.join(" ", w);
        }
    }

    private static ComponentName component(String[] w) {
        for (int i = 0; i + 1 < w.length; i++) {
            if (w[i].equals("-n")) {
                return ComponentName.unflattenFromString(w[i + 1]);
            }
        }
        throw new IllegalArgumentException("no -n <component>");
    }

    private String presence(String[] w) {
        PresenceService presence = mHost.getService(PresenceService.class);
        if (presence == null) {
            return "PresenceService is not bound: am startservice first";
        }
        boolean check = w[w.length - 1].equals("check");
        int end = check ? w.length - 1 : w.length;
        switch (w[1]) {
            case "enable":
            case "disable":
                presence.setPresenceEnabledState(w[1].equals("enable"));
                return "presence enabled: " + presence.isPresenceEnabled();
            case "pir":
                return presence.getPirStatus(Integer.parseInt(w[2]), check);
            case "light":
                return end > 3 ? presence.setLightStatus(Integer.parseInt(w[2]), w[3], check)
                        : presence.getLightStatus(Integer.parseInt(w[2]), check);
            case "mode":
                return end > 3 ? presence.setLightMode(Integer.parseInt(w[2]), w[3], check)
                        : presence.getLightMode(Integer.parseInt(w[2]), check);
            default:
                return "unknown presence command: " + w[1];
        }
    }

    /** The player's part: the stored messages, the one to show now, and the banner showing it. */
    private String textMsg(android.content.ContentResolver resolver) {
        String account = Settings.System.getString(resolver, "signeffex_account");
        String group = Settings.System.getString(resolver, "qbic_play_group");
        ArrayList<TextMsg> messages = new ArrayList<>();
        for (String key : TEXT_MSG_KEYS) {
            String stored = Settings.System.getString(resolver, key);
            TextMsg msg = stored == null ? null : TextMsg.build(stored);
            if (msg != null && !msg.isDeleteMsg() && msg.isValid(account, group)) {
                messages.add(msg);
            }
        }
        TextMsg current = MqttTextMsgUtils.getCurrentDisplayMsg(messages);
        String url = MqttTextMsgUtils.getTextMsgUrl(current);
        DisplayMetrics display = mHost.getApplication().getResources().getDisplayMetrics();
        WebView view = MqttTextMsgUtils.getMqttTextMsgWebView(mHost.getApplication());
        view.loadUrl(url);
        return "url: " + url
                + "\nnext update: " + MqttTextMsgUtils.getNextTextMsgUpdateTime(messages)
                + "\nbanner height: " + MqttTextMsgUtils.getTextMsgHeight(display.heightPixels)
                + "\nwebview shows: " + Shadows.shadowOf(view).getLastLoadedUrl();
    }
}
