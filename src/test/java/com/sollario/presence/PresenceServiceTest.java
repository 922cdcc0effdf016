/*
 * Drives PresenceService inside the full app that DeviceTestBase starts, against PresenceHub, a
 * hub whose port state and occupancy the tests set and read. enable fetches the bound service and
 * switches presence on. restartApp stops and restarts QJettyService, so its onCreate binds
 * PresenceService again. The last boolean argument of each get and set is exercised both ways,
 * with the same answers expected.
 */
package com.sollario.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemProperties;

import com.sollario.host.PresenceHub;
import com.sollario.qjetty.DeviceTestBase;
import com.sollario.qjetty.QJettyService;

import org.junit.Test;

/** The bound PresenceService talking to the simulated serial hub. */
public class PresenceServiceTest extends DeviceTestBase {
    private PresenceService presence;
    private PresenceHub hub;

    @Override
    protected void beforeStart() {
        // Starts each test with presence off, so the hub port stays closed until a test calls
        // enable.
        SystemProperties.set("persist.config.use_presence", "false");
    }

    private void enable() {
        presence = host.getService(PresenceService.class);
        hub = host.getHub();
        // Turning it on opens the hub port and writes persist.config.use_presence as "true", as
        // the first test checks.
        presence.setPresenceEnabledState(true);
    }

    private void restartApp() throws Exception {
        // Stopping runs QJettyService.onDestroy, which unbinds PresenceService; presence is
        // fetched afresh after the restart has bound it again.
        host.stopService(QJettyService.class.getName());
        host.startService(new Intent(app, QJettyService.class));
        host.pump();
        presence = host.getService(PresenceService.class);
    }

    @Test
    public void enabledStateOpensPortPersistsAndReconnectsOnBind() throws Exception {
        enable();
        assertTrue(hub.isPortOpen());
        assertEquals("true", SystemProperties.get("persist.config.use_presence"));
        assertTrue(presence.isPresenceEnabled());

        restartApp();
        // Reconnecting follows an asynchronous bind, so the test waits up to 5 s instead of
        // asserting at once.
        assertTrue("a later bind reconnects", host.pumpUntil(hub::isPortOpen, 5000));
        assertEquals("undetected", presence.getPirStatus(0, true));

        presence.setPresenceEnabledState(false);
        assertFalse(hub.isPortOpen());
        assertEquals("no port, no reply", "unconnected", presence.getPirStatus(0, false));
        assertEquals("false", SystemProperties.get("persist.config.use_presence"));
        restartApp();
        // A fixed wait, since a port that stays closed gives no event to wait for.
        Thread.sleep(300);
        assertFalse("disabled stays closed", hub.isPortOpen());
    }

    @Test
    public void pirStatusFollowsTheHub() {
        enable();
        // The service takes 0-based indexes while the hub's are 1-based: occupancy on hub device 1
        // reads as index 0, and index 1 stays undetected.
        hub.setOccupied(1, true);
        assertEquals("detected", presence.getPirStatus(0, true));
        assertEquals("detected", presence.getPirStatus(0, false));
        assertEquals("undetected", presence.getPirStatus(1, false));
        hub.setOccupied(1, false);
        assertEquals("undetected", presence.getPirStatus(0, false));
        // Device 4 has no PIR learned.
        assertEquals("unconnected", presence.getPirStatus(3, true));
        assertEquals("unconnected", presence.getPirStatus(3, false));
        // Index 5 gets null, with no status string at all, unlike index 3, which is a device with
        // nothing learned.
        assertNull(presence.getPirStatus(5, true));
    }

    @Test
    public void lightColourSetsAndReadsBack() {
        enable();
        // Colour names are matched in any case and read back lowercase ("GREEN" becomes "green");
        // an unknown colour gets "bad color" on either path.
        assertEquals("ok", presence.setLightStatus(0, "red", true));
        assertEquals("red", presence.getLightStatus(0, true));
        assertEquals("ok", presence.setLightStatus(0, "GREEN", false));
        assertEquals("green", presence.getLightStatus(0, false));
        assertEquals("bad color", presence.setLightStatus(0, "blue", true));
        assertEquals("bad color", presence.setLightStatus(0, "blue", false));
        // Device 3 has no light learned: the hub's error reason comes back lowercased.
        assertEquals("unconnected", presence.setLightStatus(2, "red", false));
        assertEquals("unconnected", presence.setLightStatus(2, "red", true));
        assertEquals("unconnected", presence.getLightStatus(2, true));
        // As with PIR, index 5 answers null for both setting and reading.
        assertNull(presence.setLightStatus(5, "red", true));
        assertNull(presence.getLightStatus(5, false));
    }

    @Test
    public void gearingModeSetsAndReadsBack() {
        enable();
        // The mode is set with a verb in any case ("enable", "Disable") and read back as a state
        // ("enabled", "disabled").
        assertEquals("ok", presence.setLightMode(1, "enable", true));
        assertEquals("enabled", presence.getLightMode(1, true));
        assertEquals("ok", presence.setLightMode(1, "Disable", false));
        assertEquals("disabled", presence.getLightMode(1, false));
        assertEquals("bad gearing mode", presence.setLightMode(1, "sync", true));
        assertEquals("bad gearing mode", presence.setLightMode(1, "sync", false));
        // Index 4 answers "unconnected" and index 5 answers null, as for PIR and light.
        assertEquals("unconnected", presence.getLightMode(4, true));
        assertNull(presence.getLightMode(5, true));
    }
}
