package com.sollario.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Looper;

import com.sollario.presence.PresenceService;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Host stand-in: Android's part of a running device, under Robolectric. It starts, binds and
 * stops the app's services the way the system would, publishes the serial presence hub and the
 * network of the interface the JVM sees, and keeps the main looper and the clock turning in
 * real time. It must be driven from Robolectric's main thread.
 */
public class AndroidHost {
    /** The services that the app binds: the host creates each before the app binds it. */
    private static final List<Class<? extends Service>> BOUND_SERVICES =
            List.of(PresenceService.class, MqttService.class);

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final PrintStream mOut;
    private final PresenceHub mHub = new PresenceHub();
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private final List<String> mBound = new ArrayList<>();
    private int mStartId = 0;
    private int mBroadcastsShown = 0;
    private long mLastRealTime = System.nanoTime();

    /** @param out where each broadcast that the app sends is printed, or null */
    public AndroidHost(PrintStream out) {
        mOut = out;
        shadowOf(mApp).setSystemService(Context.SERIAL_SERVICE, new SimulatedSerialManager(mApp, mHub));
        ShadowAlarmManager.setAutoSchedule(true);
        publishNetwork();
    }

    public Application getApplication() {
        return mApp;
    }

    public PresenceHub getHub() {
        return mHub;
    }

    /** The running service of that class, or null. */
    public <T extends Service> T getService(Class<T> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    /** What "am startservice" does: creates the service if it is not running, then starts it. */
    public void startService(Intent intent) {
        if (mBound.isEmpty()) {
            for (Class<? extends Service> cls : BOUND_SERVICES) {
                Intent bindIntent = new Intent().setClassName(mApp, cls.getName());
                ServiceController<? extends Service> controller =
                        Robolectric.buildService(cls, bindIntent).create();
                mServices.put(cls.getName(), controller);
                mBound.add(cls.getName());
                shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                        bindIntent.getComponent(), controller.get().onBind(bindIntent));
            }
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No service " + name, e);
            }
            mServices.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++mStartId);
    }

    /** What stopService does: destroys a started service, then whatever the app no longer needs. */
    public void stopService(String className) {
        destroy(className);
        pump();
        if (mBound.containsAll(mServices.keySet())) {
            // Nothing started is left, so nothing binds the bound services any more.
            for (String name : mBound) {
                mServices.remove(name).destroy();
            }
            mBound.clear();
        }
    }

    private void destroy(String className) {
        ServiceController<? extends Service> controller = mServices.remove(className);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Stops every started service, the start service first. */
    public void shutdown() {
        List<String> started = new ArrayList<>(mServices.keySet());
        started.removeAll(mBound);
        for (String name : started) {
            stopService(name);
        }
    }

    /**
     * One turn of the host: the services that the app started or stopped, the main looper and the
     * clock moved on to real time, and the broadcasts sent since the last turn.
     */
    public void pump() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        long now = System.nanoTime();
        long elapsed = (now - mLastRealTime) / 1000000L;
        mLastRealTime += elapsed * 1000000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        for (; mBroadcastsShown < broadcasts.size(); mBroadcastsShown++) {
            if (mOut != null) {
                Intent sent = broadcasts.get(mBroadcastsShown);
                mOut.println("broadcast: " + sent + " extras=" + sent.getExtras());
            }
        }
    }

    /** Turns the host until the condition holds; false when the time runs out first. */
    public boolean pumpUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Moves the clock on at once, as if that much time had passed: for delayed jobs. */
    public void advanceClock(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * The active network gets the address and default route of the interface that this JVM
     * sees first, the one SSDPService answers on, as the device's network stack would report.
     */
    private void publishNetwork() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isLoopback() || !intf.isUp()) {
                    continue;
                }
                for (InterfaceAddress addr : intf.getInterfaceAddresses()) {
                    if (addr.getAddress() instanceof Inet4Address) {
                        publishNetwork(intf.getName(), addr);
                        return;
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the network interfaces", e);
        }
    }

    private void publishNetwork(String name, InterfaceAddress addr) throws IOException {
        LinkProperties props = new LinkProperties();
        props.setInterfaceName(name);
        props.addLinkAddress(new LinkAddress(addr.getAddress(), addr.getNetworkPrefixLength()));
        InetAddress gateway = readDefaultGateway(name);
        if (gateway != null) {
            props.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), gateway, name));
        }
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        for (Network network : cm.getAllNetworks()) {
            if (active != null && cm.getNetworkInfo(network).getType() == active.getType()) {
                shadowOf(cm).setLinkProperties(network, props);
            }
        }
    }

    /** The gateway of the interface's default route in /proc/net/route, or null. */
    private static InetAddress readDefaultGateway(String name) throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length > 2 && cols[0].equals(name) && cols[1].equals("00000000")) {
                long hex = Long.parseLong(cols[2], 16);
                byte[] ip = {(byte) hex, (byte) (hex >> 8), (byte) (hex >> 16), (byte) (hex >> 24)};
                return InetAddress.getByAddress(ip);
            }
        }
        return null;
    }
}
