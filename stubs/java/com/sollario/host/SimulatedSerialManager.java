package com.sollario.host;

import android.content.Context;
import android.hardware.SerialManager;
import android.hardware.SerialPort;

/**
 * Device stand-in: the device framework's serial manager, with the one port that the simulated
 * presence hub sits on, opened through the device's openSerialPort(String, int, boolean).
 */
public class SimulatedSerialManager extends SerialManager {
    private static final String PORT = "/dev/ttyS1";
    private final PresenceHub mHub;

    SimulatedSerialManager(Context context, PresenceHub hub) {
        super(context, null);
        mHub = hub;
    }

    @Override
    public String[] getSerialPorts() {
        return new String[] {PORT};
    }

    public SerialPort openSerialPort(String name, int speed, boolean exclusive) {
        if (!PORT.equals(name)) {
            throw new IllegalArgumentException("No serial port " + name);
        }
        return new SimulatedSerialPort(name, mHub);
    }
}
