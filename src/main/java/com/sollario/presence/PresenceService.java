/*
 * Runs an Android bound service that drives presence sensors and lights over the first serial port
 * the SerialManager lists, using short text commands whose replies are CR LF terminated lines.
 * onCreate fetches the manager and allocates the buffers. onBind (when the persist property is
 * true) or setPresenceEnabledState then opens the port and starts a background reader, which
 * collects complete reply lines into a shared string and drops ZONE notifications after logging
 * them. Each public query or setter is synchronized on the service and may first refresh the
 * per-slot connection lists with a "#LA?" exchange. It then sends one command through
 * sendCommandAndWaitResponse, which writes, waits for the reader's notify and splits the reply
 * into lines. The private Internal methods turn those lines into lowercase result words.
 */
package com.sollario.presence;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SerialManager;
import android.hardware.SerialPort;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PresenceService extends Service {

    private static final String TAG = "PresenceService";
    private static final int MESSAGE_BUFFER_READ = 1;
    /**
     * Read by onBind to decide whether to open the port, and written by setPresenceEnabledState;
     * SystemProperties.getBoolean yields false when it is unset.
     */
    private static final String PROP_USE_PRESENCE = "persist.config.use_presence";
    private SerialManager mSerialManager;
    private SerialPort mSerialPort;
    /**
     * Held around every read and around close, so the reader never reads from a port being closed
     * and sees null once it is gone.
     */
    private Object mSerialPortLock = new Object();
    /**
     * Guards the stop flag and the reader thread reference; also the monitor that
     * disconnectSerialPort and the reader share.
     */
    private Object mReadThreadLock= new Object();
    private boolean mIsReadThreadInterrupted = false;
    /**
     * Allocated in onCreate with BUFFER_SIZE bytes; the output buffer holds one whole command, so
     * a command longer than that makes ByteBuffer.put throw BufferOverflowException.
     */
    private ByteBuffer mInputBuffer;
    private ByteBuffer mOutputBuffer;
    /**
     * Complete reply lines published by the reader since the last command was written;
     * sendCommandAndWaitResponse empties it before each write and also waits and notifies on
     * mSerialResponseLock.
     */
    private String mSerialResponse = new String();
    private Object mSerialResponseLock = new Object();
    /**
     * Serializes whole write-and-wait exchanges, so two callers never clear or read each other's
     * reply.
     */
    private Object mSerialCommandLock = new Object();
    private Thread mReadThread;
    private int BUFFER_SIZE = 1024;
    private int BAUD_RATE = 115200;

    public static int DEVICE_TYPE_UNASSIGNED = 0;
    public static int DEVICE_TYPE_PIR = 1;
    public static int DEVICE_TYPE_LIGHT = 2;

    /**
     * Slots are 0-based here, while commands number them from 1, so slot 0 is "#P1?" and slot 4 is
     * "#P5?"; it also matches the five Y/N pairs parsed from the "#LA?" reply.
     */
    int MAX_PRESENCE_DEVICES = 5;
    /**
     * One entry per slot, NONE until a "#LA?" reply has been parsed; only
     * isPresenceDeviceConnected changes them, and the public methods read them to choose between
     * querying and answering "unconnected" or "unknown".
     */
    ArrayList<ConnectStatus> mCurrentPirConnectStatus = new ArrayList<ConnectStatus>(MAX_PRESENCE_DEVICES);
    ArrayList<ConnectStatus> mCurrentLightConnectStatus = new ArrayList<ConnectStatus>(MAX_PRESENCE_DEVICES);

    enum LightColor {
        NONE,
        GREEN,
        RED;
    }

    enum ConnectStatus {
        NONE,
        UNCONNECTED,
        CONNECTED;
    }

    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * builds the service.
     */
    Handler mSerialResponseHandler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            switch (msg.what) {
                case MESSAGE_BUFFER_READ:
                    break;

                default:
                    break;
            }
        }
    };

    public PresenceService() {
        // Fills every slot with NONE so get(i) and set(i, ...) are valid for 0 to
        // MAX_PRESENCE_DEVICES - 1. set() on an empty ArrayList would throw.
        for (int i=0; i < MAX_PRESENCE_DEVICES; i++) {
            mCurrentPirConnectStatus.add(ConnectStatus.NONE);
            mCurrentLightConnectStatus.add(ConnectStatus.NONE);
        }
    }

    /**
     * Splits the text on CR LF and keeps only lines that are not zone notifications, joining them
     * back with CR LF. Example: "ZONE2 SOMEONE\r\nOK\r\n" logs "zone 1: Someone" and returns
     * "OK\r\n". A bare "NOBODY" reply to "#P?" has no ZONE prefix, so it passes through to the
     * waiting command.
     */
    private String retrievePirStatus(String response) {
        String ret = new String();
        String[] responseArray = response.split("\r\n");
        Pattern patternNobody = Pattern.compile("ZONE([0-9]+) NOBODY");
        Pattern patternSomeone = Pattern.compile("ZONE([0-9]+) SOMEONE");
        for (String resp : responseArray) {
            Matcher matcherNobody = patternNobody.matcher(resp);
            Matcher matcherSomeone = patternSomeone.matcher(resp);
            if (matcherNobody.find()) {
                // The zone number is made 0-based only for the log line; nothing is stored.
                int zoneId = Integer.valueOf(matcherNobody.group(1)) - 1;
                Log.d(TAG, "zone " + zoneId + ": Nobody");
            } else if (matcherSomeone.find()) {
                int zoneId = Integer.valueOf(matcherSomeone.group(1)) - 1;
                Log.d(TAG, "zone " + zoneId + ": Someone");
            } else {
                ret = ret + resp + "\r\n";
            }
        }
        return ret;
    }

    /**
     * Runs on the thread that connectSerialPort starts for each opened port; every run has its own
     * local byte array, partial-line text and backoff, so the shared Runnable keeps no state
     * between threads.
     */
    final Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run");
            byte[] buffer = new byte[BUFFER_SIZE];
            String tmpResponse = new String();
            int ret = 0;
            // Backoff for empty reads: the sleep grows 0, 100, 200 ... ms and stops growing at
            // 2000. An interrupt from sendCommandAndWaitResponse resets it to 0, so a reply is
            // polled at once. If the interrupt lands outside the sleep, the pending interrupt
            // status makes the next Thread.sleep throw immediately.
            int sleepTimeout = 0;
            while (ret >= 0) {
                try {
                    mInputBuffer.clear();
                    synchronized (mSerialPortLock) {
                        if (mSerialPort == null) {
                            break;
                        }
                        ret = mSerialPort.read(mInputBuffer);
                    }

                    // Copies the ret bytes just read into the local array so the shared input
                    // buffer can be cleared for the next read.
                    mInputBuffer.get(buffer, 0, ret);
                } catch (IOException e) {
                    Log.e(TAG, "read failed", e);
                    break;
                }

                if (ret > 0) {
                    Log.d(TAG, "Serial read returned " + ret);
                    // Bytes pile up across reads until a CR LF pair shows up, so a reply split
                    // over several reads is published whole. Only whole lines are handed on, after
                    // what was published before; the start of a next line waits for its rest.
                    tmpResponse = tmpResponse + new String(buffer, 0, ret);
                    if (tmpResponse.contains("\r\n")) {
                        // Example: with "OK\r\nZO" pending, lastIndexOf returns 2, so lineEnd is
                        // 4, "OK\r\n" is published and "ZO" is kept for the next read.
                        int lineEnd = tmpResponse.lastIndexOf("\r\n") + 2;
                        String lines = retrievePirStatus(tmpResponse.substring(0, lineEnd));
                        synchronized (mSerialResponseLock) {
                            mSerialResponse = mSerialResponse + lines;
                            Log.d(TAG, "Got serial port response");
                            // Wakes the caller blocked in sendCommandAndWaitResponse, even when
                            // only zone lines arrived and nothing was appended; with no waiter the
                            // text simply stays until the next command clears it.
                            mSerialResponseLock.notify();
                        }
                        tmpResponse = tmpResponse.substring(lineEnd);
                    }
                } else {
                    try {
                        Thread.sleep (sleepTimeout);
                        if (sleepTimeout < 2000) {
                            sleepTimeout += 100;
                        }
                    } catch (InterruptedException e) {
                        Log.i (TAG, "Read thread interrupted.");
                        sleepTimeout = 0;
                    }
                }
                // The stop flag is checked after every read or sleep. disconnectSerialPort sets
                // it, then waits for this thread to end, whichever way the loop ends.
                synchronized (mReadThreadLock) {
                    if (mIsReadThreadInterrupted) {
                        mReadThreadLock.notify();
                        break;
                    }
                }
            }
            Log.d(TAG, "Read thread out");
        }
    };

    // Service Binder

    private final IBinder mBinder = new PresenceBinder();

    /**
     * Hands in-process clients the service object itself, so they call the public synchronized
     * methods directly.
     */
    public class PresenceBinder extends Binder{
        public PresenceService getService() {
            return PresenceService.this;
        }
    }

    /**
     * The port is opened on a new thread so binding returns at once. Calls made before it is open
     * find no port: the exchange throws IOException, which is caught, so for example getPirStatus
     * with checkConnected answers "unknown".
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        if (isUsePresence()) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    connectSerialPort();
                }
            };
            thread.start();
        }
        return mBinder;
    }

    /**
     * Returns null for an index of MAX_PRESENCE_DEVICES or more. With checkConnected, it first
     * runs a "#LA?" exchange and only queries a slot marked CONNECTED, so up to two serial
     * exchanges run under the service lock. Without it, a null result from the query becomes
     * "unconnected", whereas the light methods use "unknown".
     */
    public synchronized String getPirStatus(int presenceIndex, boolean checkConnected) {
        String status = null;
        if (presenceIndex >= MAX_PRESENCE_DEVICES) {
            return status;
        }

        if (checkConnected) {
            if (isPresenceDeviceConnected()) {
                ConnectStatus isConnect = mCurrentPirConnectStatus.get(presenceIndex);
                if (isConnect == ConnectStatus.CONNECTED) {
                    status = getPirStatusInternal(presenceIndex);
                } else if (isConnect == ConnectStatus.UNCONNECTED) {
                    status = "unconnected";
                } else {
                    status = "unknown";
                }
            } else {
                status = "unknown";
            }
        } else {
            status = getPirStatusInternal(presenceIndex);
            if (status == null) {
                status = "unconnected";
            }
        }
        return status;
    }

    /**
     * Colors are matched case-insensitively; anything but red or green gives "bad color". With
     * checkConnected, connection is checked before the color, so a bad color on an absent device
     * answers "unknown" or "unconnected". A success gives "ok", a device error gives its
     * lowercased reason, and a null result becomes "unknown".
     */
    public synchronized String setLightStatus(int presenceIndex, String color, boolean checkConnected) {
        String ret = null;
        if ((presenceIndex >= MAX_PRESENCE_DEVICES) || (color == null)) {
            Log.e(TAG, "setLightStatus index out of bound or color is:" + color);
            return ret;
        }

        if (checkConnected) {
            if (!isPresenceDeviceConnected()) {
                ret = "unknown";
                return ret;
            }

            ConnectStatus isConnect = mCurrentLightConnectStatus.get(presenceIndex);
            if (isConnect != ConnectStatus.CONNECTED) {
                if (isConnect == ConnectStatus.UNCONNECTED)
                    ret = "unconnected";
                else
                    ret = "unknown";
                return ret;
            }
            LightColor colorType = LightColor.NONE;
            if (color.equalsIgnoreCase("red")) {
                colorType = LightColor.RED;
            } else if (color.equalsIgnoreCase("green")) {
                colorType = LightColor.GREEN;
            } else {
                return "bad color";
            }

            ret = setLightStatusInternal(presenceIndex, colorType);

        } else {
            LightColor colorType = LightColor.NONE;
            if (color.equalsIgnoreCase("red")) {
                colorType = LightColor.RED;
            } else if (color.equalsIgnoreCase("green")) {
                colorType = LightColor.GREEN;
            } else {
                return "bad color";
            }

            ret = setLightStatusInternal(presenceIndex, colorType);
        }

        ret = (ret == null ? "unknown" : ret);

        return ret;
    }

    /**
     * Answers "red", "green", "unknown" or "unconnected", and null only for an index out of range;
     * like getPirStatus, it can run a "#LA?" exchange before the color query.
     */
    public synchronized String getLightStatus(int presenceIndex, boolean checkConnected) {
        String status = null;
        if (presenceIndex >= MAX_PRESENCE_DEVICES) {
            return status;
        }

        if (checkConnected) {
            if (isPresenceDeviceConnected()) {
                ConnectStatus isConnect = mCurrentLightConnectStatus.get(presenceIndex);
                if (isConnect == ConnectStatus.CONNECTED) {
                    status = getLightStatusInternal(presenceIndex);
                } else if (isConnect == ConnectStatus.UNCONNECTED) {
                    status = "unconnected";
                } else {
                    status = "unknown";
                }
            } else {
                status = "unknown";
            }
        } else {
            status = getLightStatusInternal(presenceIndex);
            if (status == null) {
                status = "unknown";
            }
        }
        return status;
    }

    /**
     * Accepts "enable" or "disable" in any case, else "bad gearing mode". The device's "OK"
     * becomes "ok", and anything else, including a timeout, becomes "unknown".
     */
    public synchronized String setLightMode(int presenceIndex, String mode, boolean checkConnected) {
        String ret = null;
        if ((presenceIndex >= MAX_PRESENCE_DEVICES) || (mode == null)) {
            Log.e(TAG, "setLightMode index out of bound or mode is:" + mode);
            return ret;
        }

        if (checkConnected) {
            if (!isPresenceDeviceConnected()) {
                ret = "unknown";
                return ret;
            }
            ConnectStatus isConnect = mCurrentLightConnectStatus.get(presenceIndex);
            if (isConnect != ConnectStatus.CONNECTED) {
                if (isConnect == ConnectStatus.UNCONNECTED)
                    ret = "unconnected";
                else
                    ret = "unknown";
                return ret;
            }

            if (!"enable".equalsIgnoreCase(mode) && !"disable".equalsIgnoreCase(mode)) {
                return "bad gearing mode";
            }
    
            ret = setLightModeInternal(presenceIndex, mode);

        } else {
            if (!"enable".equalsIgnoreCase(mode) && !"disable".equalsIgnoreCase(mode)) {
                return "bad gearing mode";
            }
    
            ret = setLightModeInternal(presenceIndex, mode);
        }

        ret = (ret == null ? "unknown" : ret);

        return ret;
    }

    /**
     * Answers "enabled", "disabled", "unknown" or "unconnected", and null only for an index out of
     * range.
     */
    public synchronized String getLightMode(int presenceIndex, boolean checkConnected) {
        String status = null;
        if (presenceIndex >= MAX_PRESENCE_DEVICES) {
            return status;
        }

        if (checkConnected) {
            if (isPresenceDeviceConnected()) {
                ConnectStatus isConnect = mCurrentLightConnectStatus.get(presenceIndex);
                if (isConnect == ConnectStatus.CONNECTED) {
                    status = getLightModeInternal(presenceIndex);
                } else if (isConnect == ConnectStatus.UNCONNECTED) {
                    status = "unconnected";
                } else {
                    status = "unknown";
                }
            } else {
                status = "unknown";
            }
        } else {
            status = getLightModeInternal(presenceIndex);
            if (status == null) {
                status = "unknown";
            }
        }
        return status;
    }

    public int getMaxPresenceDevices() {
        return MAX_PRESENCE_DEVICES;
    }

    /**
     * Locks are taken in the order command, response, then read thread. The reply buffer is
     * cleared and the command written while mSerialResponseLock is held, so the reader cannot
     * publish until wait releases the lock, and the notify cannot be missed. The command is
     * written as-is, without a terminator. It waits up to 5 s, then up to 52 more waits of 100 ms
     * until a CR LF shows up, about 10.2 s at worst. On timeout the empty string splits to one
     * empty element, which no caller pattern accepts.
     */
    private String[] sendCommandAndWaitResponse(String command) throws InterruptedException, IOException {
        byte[] bytes = command.getBytes();
        String[] ret = null;
        synchronized (mSerialCommandLock) {
            if (mSerialPort == null) {
                throw new IOException("Serial port is not open");
            }
            mOutputBuffer.clear();
            mOutputBuffer.put(bytes);
            synchronized (mSerialResponseLock) {
                mSerialResponse = new String();
                mSerialPort.write(mOutputBuffer, bytes.length);
                synchronized (mReadThreadLock) {
                    // Wakes the reader from its backoff sleep so the reply is read promptly
                    // instead of after up to 2 s.
                    mReadThread.interrupt();
                }
                mSerialResponseLock.wait(5000);
                /* Make sure whole response string result is ready */
                int i=0;
                while (!mSerialResponse.contains("\r\n")) {
                    mSerialResponseLock.wait(100);
                    if (i > 50) break;
                    i++;
                }
                ret = mSerialResponse.split("\r\n");
            }
        }
        return ret;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // Must run before any bind, since connectSerialPort lists ports through this manager and
        // the buffers are used by every read and write.
        mSerialManager = (SerialManager) getSystemService(Context.SERIAL_SERVICE);
        mInputBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        mOutputBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return Service.START_STICKY;
    }

    private boolean isUsePresence() {
        return SystemProperties.getBoolean(PROP_USE_PRESENCE, false);
    }

    /**
     * Stores the choice in the persist property, then opens or closes the port synchronously on
     * the caller's thread. connectSerialPort and disconnectSerialPort lock the same monitor, which
     * Java lets the holder re-enter.
     */
    public synchronized void setPresenceEnabledState(final boolean isEnabled) {
        SystemProperties.set(PROP_USE_PRESENCE, isEnabled ? "true" : "false");
        if (isEnabled) {
            connectSerialPort();
        } else {
            disconnectSerialPort();
        }
    }

    public boolean isPresenceEnabled() {
        return isUsePresence();
    }

    /**
     * Closes the port first, so the reader finds null on its next pass, then sets the stop flag
     * and interrupts any sleep so the flag is seen promptly. The join blocks until the reader has
     * exited. A second call returns early because the port is already null.
     */
    private synchronized void disconnectSerialPort() {
        if (mSerialPort == null) {
            Log.d(TAG, "Already disconnect Serial Port");
            return;
        }

        Log.d(TAG, "disconnectSerialPort");

        try {
            synchronized (mSerialPortLock) {
                mSerialPort.close();
                mSerialPort = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to close serial port");
            e.printStackTrace();
        }
        synchronized (mReadThreadLock) {
            mIsReadThreadInterrupted = true;
            mReadThread.interrupt();
        }
        try {
            // The thread may already have ended on a read error or the closed port, without a
            // notify: join returns in every case.
            mReadThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if a port is already open. Any failure of the reflective lookup or open is
     * caught and logged, leaving mSerialPort null, so later commands throw IOException and resolve
     * to "unknown".
     */
    private synchronized void connectSerialPort() {
        if (mSerialPort != null) {
            Log.d(TAG, "Already got Serial Port");
            return;
        }
        Log.d(TAG, "connectSerialPort");

        String[] ports = mSerialManager.getSerialPorts();
        if (ports != null && ports.length > 0) {
            Log.d(TAG, "port0:" + ports[0]);
            try {
                // Open the first serial port through reflection
                Method openSerialPort = mSerialManager.getClass()
                        .getMethod("openSerialPort", String.class, int.class, boolean.class);
                mSerialPort = (SerialPort) openSerialPort.invoke(mSerialManager, ports[0], BAUD_RATE, true);
                Log.d(TAG, "mSerialPort:" + mSerialPort);
                if (mSerialPort != null) {
                    synchronized (mReadThreadLock) {
                        // Cleared before the new thread starts, so a stop request left over from
                        // an earlier disconnect does not end the new reader at once.
                        mIsReadThreadInterrupted = false;
                        mReadThread = new Thread(mReadRunnable);
                        mReadThread.start();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to openSerialPort", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // Stops the reader and closes the port; it returns early if no port was opened.
        disconnectSerialPort();
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "Low on memory");
        super.onLowMemory();
    }

    /**
     * Sends "#LA?" and expects a line that starts with five comma-separated pairs of Y or N: the
     * first letter of each pair is the PIR slot, the second the light slot. Returns true if any
     * line matches. On a failed or timed-out exchange it returns false and leaves both lists as
     * they were.
     */
    private boolean isPresenceDeviceConnected(){
        boolean isMatch = false;
        try {
            String command = "#LA?";
            Log.d(TAG, "write: " + command);

            String[] responseArray = new String[0];
            try {
                responseArray = sendCommandAndWaitResponse(command);
            } catch (InterruptedException e) {
                Log.e(TAG, "Got interrupt.");
                e.printStackTrace();
            }
            for (String response : responseArray) {
                /* Filter status string */
                Pattern patternConnectStatus = Pattern.compile("^([YN])([YN]),([YN])([YN]),([YN])([YN]),([YN])([YN]),([YN])([YN]).*");
                Matcher matcher = patternConnectStatus.matcher(response);

                Log.d(TAG, "read: " + response);
                if (matcher.find()) {

                    // One match means the whole set of sensor learning status are returned.
                    isMatch = true;

                    // Slot i uses groups 2i+1 and 2i+2, so slot 4 reads groups 9 and 10. Example:
                    // "YN,NN,NN,NN,NN" marks PIR 0 CONNECTED, light 0 UNCONNECTED, and every other
                    // slot UNCONNECTED.
                    for (int i=0; i < MAX_PRESENCE_DEVICES; i++) {
                        String pirConnectStatus = matcher.group((i*2) + 1);
                        String lightConnectStatus = matcher.group((i*2) + 2);

                        if ("Y".equals(pirConnectStatus)) {
                            mCurrentPirConnectStatus.set(i, ConnectStatus.CONNECTED);
                        } else if ("N".equals(pirConnectStatus)) {
                            mCurrentPirConnectStatus.set(i, ConnectStatus.UNCONNECTED);
                        } else {
                            Log.e(TAG, "Got un-recognized PIR learning response:" + pirConnectStatus);
                        }

                        if ("Y".equals(lightConnectStatus)) {
                            mCurrentLightConnectStatus.set(i, ConnectStatus.CONNECTED);
                        } else if ("N".equals(lightConnectStatus)) {
                            mCurrentLightConnectStatus.set(i, ConnectStatus.UNCONNECTED);
                        } else {
                            Log.e(TAG, "Got un-recognized Light learning response:" + lightConnectStatus);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }

        Log.d(TAG, "isMatch: " + isMatch);
        return isMatch;
    }

    /**
     * Sends "#P<n>?", for example "#P3?" for index 2, and looks for a line that is one word.
     * NOBODY gives "undetected", SOMEONE gives "detected" and any other word gives "unknown". The
     * last matching line wins. It returns null when no line is a single word, as after a timeout,
     * or when the port fails.
     */
    private String getPirStatusInternal(int presenceIndex) {
        String ret = null;
        String command = "#P" + (presenceIndex + 1) + "?";
        Log.d(TAG, "write: " + command);
        try {
            String[] responseArray = new String[0];
            try {
                responseArray = sendCommandAndWaitResponse(command);
            } catch (InterruptedException e) {
                Log.e(TAG, "Got interrupt");
                e.printStackTrace();
            }
            for (String response : responseArray) {
                /* Filter status string */
                Pattern patternPirStatus = Pattern.compile("^(\\w+)$");
                Matcher matcher = patternPirStatus.matcher(response);

                Log.d(TAG, "read: " + response);
                if (matcher.find()) {
                    String pirStatus = matcher.group(1);
                    if ("NOBODY".equalsIgnoreCase(pirStatus)) {
                        ret = "undetected";
                    } else if ("SOMEONE".equalsIgnoreCase(pirStatus)) {
                        ret = "detected";
                    } else {
                        ret = "unknown";
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
        return ret;
    }

    /**
     * Sends "#C<n>?" and reads the second word of a "word,word" reply line as the color: RED or
     * GREEN gives the lowercase name, any other word "unknown", and no matching line null.
     */
    private String getLightStatusInternal(int presenceIndex) {
        String ret = null;
        String command = "#C" + (presenceIndex + 1) + "?";
        Log.d(TAG, "write: " + command);
        try {
            String[] responseArray = new String[0];
            try {
                responseArray = sendCommandAndWaitResponse(command);
            } catch (InterruptedException e) {
                Log.e(TAG, "Got interrupt");
                e.printStackTrace();
            }
            for (String response : responseArray) {
                /* Filter status string */
                Pattern patternLightStatus = Pattern.compile("^(\\w+),(\\w+)$");
                Matcher matcher = patternLightStatus.matcher(response);

                Log.d(TAG, "response: " + response);
                if (matcher.find()) {
                    String lightStr = matcher.group(2);
                    if ("RED".equalsIgnoreCase(lightStr)) {
                        ret = "red";
                    } else if ("GREEN".equalsIgnoreCase(lightStr)) {
                        ret = "green";
                    } else {
                        ret = "unknown";
                    }
                }

            }
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
        return ret;
    }

    /**
     * Builds "#C<n>G" or "#C<n>R", for example "#C1R" for index 0 in red. An "OK" line gives "ok".
     * An "ERROR,<reason>" line gives the lowercased reason, and any other two-word line "unknown".
     * If no line matches, the result is null, which setLightStatus turns into "unknown".
     */
    private String setLightStatusInternal(int presenceIndex, LightColor color) {
        String command = "#C" + (presenceIndex + 1);
        String ret = null;
        if (color == LightColor.GREEN) {
            command = command + "G";
        } else if (color == LightColor.RED) {
            command = command + "R";
        } else {
            Log.e(TAG, "Unknown light color:" + color);
            return ret;
        }
        Log.d(TAG, "write: " + command);
        try {
            String[] responseArray = new String[0];
            try {
                responseArray = sendCommandAndWaitResponse(command);
            } catch (InterruptedException e) {
                Log.e(TAG, "Got interrupt");
                e.printStackTrace();
            }
            for (String response : responseArray) {
                /* Filter status string */
                Pattern patternLightStatus = Pattern.compile("^OK$");
                Pattern patternLightError = Pattern.compile("^(\\w+),(\\w+)$");
                Matcher matcher = patternLightStatus.matcher(response);
                Matcher errorMatcher = patternLightError.matcher(response);
                if (matcher.find()) {
                    ret = "ok";
                } else if (errorMatcher.find()) {
                    String error = errorMatcher.group(1);
                    String reason = errorMatcher.group(2);
                    if ("ERROR".equalsIgnoreCase(error) && reason != null) {
                        ret = reason.toLowerCase();
                    } else {
                        ret = "unknown";
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
        return ret;
    }

    /**
     * Sends "#G<n>?". Every reply line overwrites the result, and a line other than ENABLE or
     * DISABLE sets "unknown", so ["ENABLE", "OK"] ends as "unknown". A timeout gives "unknown"
     * from the one empty line, while a port failure or an interrupted wait returns null.
     */
    private String getLightModeInternal(int presenceIndex) {
        String ret = null;
        String command = "#G" + (presenceIndex + 1) + "?";
        Log.d(TAG, "write: " + command);
        try {
            String[] responseArray = new String[0];
            try {
                responseArray = sendCommandAndWaitResponse(command);
            } catch (InterruptedException e) {
                Log.e(TAG, "Got interrupt");
                e.printStackTrace();
            }
            for (String response : responseArray) {
                Log.d(TAG, "read: " + response);
                /* Filter status string */
                Pattern patternLightSync = Pattern.compile("^ENABLE$");
                Pattern patternLightUnsync = Pattern.compile("^DISABLE$");
                Matcher syncMatcher = patternLightSync.matcher(response);
                Matcher unsyncMatcher = patternLightUnsync.matcher(response);
                if (syncMatcher.find()) {
                    ret = "enabled";
                } else if (unsyncMatcher.find()) {
                    ret = "disabled";
                } else {
                    ret = "unknown";
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
        return ret;
    }

    /**
     * Builds "#G<n>E" or "#G<n>D". Only an "OK" line sets "ok"; otherwise the result stays null,
     * which setLightMode reports as "unknown".
     */
    private String setLightModeInternal(int presenceIndex, String mode) {
        String command = "#G" + (presenceIndex + 1);
        String ret = null;
        if ("enable".equalsIgnoreCase(mode)) {
            command = command + "E";
        } else if ("disable".equalsIgnoreCase(mode)) {
            command = command + "D";
        } else {
            Log.e(TAG, "Unknown gearing mode:" + mode);
            return ret;
        }
        Log.d(TAG, "write: " + command);
        try {
            String[] responseArray = new String[0];
            try {
                responseArray = sendCommandAndWaitResponse(command);
            } catch (InterruptedException e) {
                Log.e(TAG, "Got interrupt");
                e.printStackTrace();
            }
            for (String response : responseArray) {
                /* Filter status string */
                Pattern patternLightStatus = Pattern.compile("^OK$");
                Matcher matcher = patternLightStatus.matcher(response);
                if (matcher.find()) {
                    ret = "ok";
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
        return ret;
    }
}
