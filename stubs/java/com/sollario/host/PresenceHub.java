package com.sollario.host;

import java.util.Locale;

/**
 * Device stand-in: a small simulation of the serial presence hub, up to five devices, each a
 * PIR sensor and a light. It answers the commands that PresenceService sends from its own state,
 * each reply ending in CR LF, and reports occupancy changes as "ZONE<n> SOMEONE|NOBODY".
 */
public class PresenceHub {
    public static final int DEVICES = 5;
    private static final String EOL = "\r\n";

    /** Which PIR and which light the hub has learned: devices 1 and 2 both, 3 a PIR, 4 a light. */
    private final boolean[] mPirConnected = {true, true, true, false, false};
    private final boolean[] mLightConnected = {true, true, false, true, false};
    private final boolean[] mOccupied = new boolean[DEVICES];
    private final boolean[] mRed = new boolean[DEVICES];
    private final boolean[] mGearing = new boolean[DEVICES];
    private SimulatedSerialPort mPort;

    synchronized void attach(SimulatedSerialPort port) {
        mPort = port;
    }

    synchronized void detach(SimulatedSerialPort port) {
        if (mPort == port) {
            mPort = null;
        }
    }

    public synchronized boolean isPortOpen() {
        return mPort != null;
    }

    /** Zone n (from 1) becomes occupied or empty; an open port gets the hub's report. */
    public synchronized void setOccupied(int zone, boolean someone) {
        mOccupied[zone - 1] = someone;
        if (mPort != null) {
            mPort.receive("ZONE" + zone + (someone ? " SOMEONE" : " NOBODY") + EOL);
        }
    }

    /** The hub's reply to one command, as "#LA?", "#P1?", "#C2R", "#G3?" or "#G3E". */
    synchronized String answer(String command) {
        String cmd = command.trim().toUpperCase(Locale.US);
        if (cmd.equals("#LA?")) {
            StringBuilder reply = new StringBuilder();
            for (int i = 0; i < DEVICES; i++) {
                reply.append(i > 0 ? "," : "").append(mPirConnected[i] ? 'Y' : 'N')
                        .append(mLightConnected[i] ? 'Y' : 'N');
            }
            return reply + EOL;
        }
        if (cmd.length() < 4 || cmd.charAt(0) != '#' || !Character.isDigit(cmd.charAt(2))) {
            return "ERROR,COMMAND" + EOL;
        }
        int i = cmd.charAt(2) - '1';
        String op = cmd.substring(3);
        if (i < 0 || i >= DEVICES) {
            return "ERROR,INDEX" + EOL;
        }
        switch (cmd.charAt(1)) {
            case 'P':
                if (!op.equals("?")) {
                    return "ERROR,COMMAND" + EOL;
                }
                if (!mPirConnected[i]) {
                    return "ERROR,UNCONNECTED" + EOL;
                }
                return (mOccupied[i] ? "SOMEONE" : "NOBODY") + EOL;
            case 'C':
                if (!mLightConnected[i]) {
                    return "ERROR,UNCONNECTED" + EOL;
                }
                if (op.equals("?")) {
                    return "C" + (i + 1) + "," + (mRed[i] ? "RED" : "GREEN") + EOL;
                }
                if (op.equals("R") || op.equals("G")) {
                    mRed[i] = op.equals("R");
                    return "OK" + EOL;
                }
                return "ERROR,COLOR" + EOL;
            case 'G':
                if (!mLightConnected[i]) {
                    return "ERROR,UNCONNECTED" + EOL;
                }
                if (op.equals("?")) {
                    return (mGearing[i] ? "ENABLE" : "DISABLE") + EOL;
                }
                if (op.equals("E") || op.equals("D")) {
                    mGearing[i] = op.equals("E");
                    return "OK" + EOL;
                }
                return "ERROR,MODE" + EOL;
            default:
                return "ERROR,COMMAND" + EOL;
        }
    }
}
