package com.sollario.qjetty;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sollario.qjetty.apputils.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

public class SSDPService extends Service {
    private static final String TAG = SSDPService.class.getSimpleName();
    
    private static final boolean DEBUG = false;
    
    private static final String STR_SSDP_ADDRESS = "239.255.255.250";
    private static final int INT_SSDP_PORT = 1900;
    /**
     * Milliseconds to wait before trying again when no IPv4 address is found or the multicast
     * setup fails.
     */
    private static final int INT_RETRY_SLEEP = 3000;
    
    private static final int INT_JETTY_PORT = 8080;
    private static final String STR_LOCATION_PATH = "upnphost" + File.separator + "devicedesc.xml";
    
    public static final String STR_MSEARCH = "M-SEARCH * HTTP/1.1";
    public static final String STR_NOTIFY = "NOTIFY * HTTP/1.1";
    public static final String STR_HTTP_OK = "HTTP/1.1 200 OK";

    private static final String STR_ST = "ST";
    private static final String STR_SSDP_ALL = "ssdp:all";
    private static final String STR_URN = "upnp:rootdevice";
    
    /**
     * Receive timeout on the multicast socket. Each expiry returns control to the loop, so network
     * changes and the running flag are checked at least this often.
     */
    private static final int INT_DISCOVERY_TIMEOUT_MS = 5000;
    /**
     * Seconds sent in CACHE-CONTROL, the time a control point may cache this reply.
     */
    private static final String STR_MAX_AGE = "1800";
    
    /**
     * Created on the first start command and cleared in onDestroy.
     */
    private SSDPThread mSSDPThread = null;
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        return null;
    }
    
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // The null check stops repeated start commands from launching a second listener on the
        // same port.
        if  (mSSDPThread == null) {
            try {
                mSSDPThread = new SSDPThread();
                mSSDPThread.start();
            } catch (IOException e) {
                Log.e(TAG, "onStartCommand create SSDPThread failed", e);
            }
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        mSSDPThread.shutdown();
        mSSDPThread = null;
    }

    public class SSDPThread extends Thread {

        private MulticastSocket mMulticastSocket = null;
        private DatagramSocket mUnicastSocket = null;
        /**
         * Volatile so that run() sees shutdown() clearing the flag from another thread.
         */
        private volatile boolean mRunning = false;

        public SSDPThread() throws IOException {}

        @Override
        public synchronized void start() {
            mRunning = true;
            super.start();
        }

        public void run() {
            String curIpv4 = "";
            NetworkInterface curNetworkInterface = null;
            String curNetworkName = "";
            while (mRunning) {
                try {
                    boolean isNeedResetSocket = false;
                    // The interface name and address are compared with those of the last pass. A
                    // change in either marks the sockets for rebuild, so they are rebound and the
                    // group is joined on the new interface.
                    NetworkInterface newInterface = PropertyUtils.getIPv4AddressIntf();
                    if (newInterface != null) {
                        String newIpv4 = PropertyUtils.getIPv4Address(newInterface);
                        if (!newInterface.getName().equals(curNetworkName)
                                || !newIpv4.equals(curIpv4)) {
                            Log.d(TAG, "Network configuration change");
                            isNeedResetSocket = true;
                            curIpv4 = newIpv4;
                            curNetworkInterface = newInterface;
                            curNetworkName = newInterface.getName();
                        }
                    } else {
                        curIpv4 = "";
                        curNetworkInterface = null;
                        curNetworkName = "";
                    }
                    
                    // With no address, or after a change, both sockets are closed so the steps
                    // below create them fresh.
                    if (curIpv4.length() == 0 || isNeedResetSocket) {
                        if (mMulticastSocket != null) {
                            mMulticastSocket.close();
                            mMulticastSocket = null;
                        }
                        if (mUnicastSocket != null) {
                            mUnicastSocket.close();
                            mUnicastSocket = null;
                        }
                    }
                    
                    // With no IPv4 address there is nothing to join, so the loop sleeps and polls
                    // again.
                    if (curIpv4.length() == 0) {
                        try {
                            Thread.sleep(INT_RETRY_SLEEP);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "InterruptedException:", e);
                        }
                        continue;
                    }

                    if (mMulticastSocket == null) {
                        // Created unbound so that SO_REUSEADDR can be set before binding port
                        // 1900, which the unicast socket also binds.
                        mMulticastSocket = new MulticastSocket(null);
                        try {
                            mMulticastSocket.setReuseAddress(true);
                            mMulticastSocket.bind(new InetSocketAddress(INT_SSDP_PORT));
                            mMulticastSocket.joinGroup(new InetSocketAddress(STR_SSDP_ADDRESS, INT_SSDP_PORT), 
                                                       curNetworkInterface);
                            // Without this timeout, receive() could block forever and the loop
                            // would never see a network change.
                            mMulticastSocket.setSoTimeout(INT_DISCOVERY_TIMEOUT_MS);
                        } catch (IOException e) {
                            // A socket that never joined the group is dropped, so a later pass
                            // builds it again, after INT_RETRY_SLEEP as with no address.
                            mMulticastSocket.close();
                            mMulticastSocket = null;
                            Thread.sleep(INT_RETRY_SLEEP);
                            throw e;
                        }
                    } 

                    if (mUnicastSocket == null) {
                        // Bound to port 1900 as well, with address reuse, so replies leave from
                        // the SSDP port.
                        mUnicastSocket = new DatagramSocket(null);
                        mUnicastSocket.setReuseAddress(true);
                        mUnicastSocket.bind(new InetSocketAddress(INT_SSDP_PORT));
                    }

                    // Blocks for up to INT_DISCOVERY_TIMEOUT_MS. A timeout surfaces as
                    // SocketTimeoutException below.
                    DatagramPacket dp = receive();
                    String header = parseStartLine(dp);

                    // NOTIFY messages and any other start line fall through without a reply.
                    if (header.equals(STR_MSEARCH)) {
                        String st = parseHeaderValue(dp, STR_ST);

                        // Requests with no ST header, or whose ST contains neither target, get no
                        // reply. contains() also accepts longer values that include either string.
                        if (st == null || (!st.contains(STR_URN) && !st.contains(STR_SSDP_ALL))) {
                            continue;
                        }

                        // Header lines end in "\n" and the block ends with "\r\n\r\n". The reply
                        // always advertises upnp:rootdevice, even when the request asked for
                        // ssdp:all.
                        String responsePayload = STR_HTTP_OK + "\n";
                        responsePayload = responsePayload + "ST: upnp:rootdevice\n";
                        responsePayload = responsePayload + "CACHE-CONTROL: max-age="
                                          + STR_MAX_AGE + "\n";
                        responsePayload = responsePayload + "DATE: " + getServerTime() + "\n";
                        responsePayload = responsePayload + "EXT:\n";
                        responsePayload = responsePayload + "LOCATION: http://"
                                          + curIpv4 + ":"
                                          + Integer.toString(INT_JETTY_PORT)
                                          + File.separator + STR_LOCATION_PATH + "\n";
                        responsePayload = responsePayload + "SERVER: Android/"
                                          + PropertyUtils.getAndroidVersion()
                                          + ", UPnP/1.0, QbicUpnpService/1.0 \n";
                        responsePayload = responsePayload + "X-User-Agent: redsonic\n";
                        responsePayload = responsePayload + "USN: uuid:"
                                          + PropertyUtils.getUUID() + "::" + "upnp:rootdevice"
                                          + "\r\n\r\n";

                        // The reply goes to the source address and port of the M-SEARCH.
                        DatagramPacket response = new DatagramPacket(responsePayload.getBytes(),
                                responsePayload.length(), new InetSocketAddress(dp.getAddress(),
                                        dp.getPort()));
                        mUnicastSocket.send(response);
                            Log.d(TAG, "Responding to " + dp.getAddress().getHostAddress());
                        Log.d(TAG, "show response string:" + responsePayload);
                    }

                } catch (SocketTimeoutException ex) {
                    // No packet within the timeout; loop again.
                    continue;
                } catch(Exception e) {
                    Log.e(TAG, "SSDPThread exception.", e);
                } 
            }
            Log.e(TAG, "SSDPThread shutdown.");
        }
        
        /**
         * Synchronized with start(). Closing the sockets makes a blocked receive() throw, so the
         * loop reaches its mRunning check without waiting out the timeout.
         */
        public synchronized void shutdown() {
            mRunning = false;
            if (mMulticastSocket != null) {
                mMulticastSocket.close();
                mMulticastSocket = null;
            }
            if (mUnicastSocket != null) {
                mUnicastSocket.close();
                mUnicastSocket = null;
            }
        }

        private DatagramPacket receive() throws IOException {
            // A datagram longer than 1024 bytes is cut to the buffer size.
            byte[] buf = new byte[1024];

            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            mMulticastSocket.receive(dp);

            return dp;
        }

        /**
         * The start line is skipped and lines without a colon are ignored. The name before the
         * first colon is trimmed and compared case-insensitively, and the trimmed rest is
         * returned, so "st: ssdp:all" gives "ssdp:all". Returns null if no line matches.
         */
        private String parseHeaderValue(String content, String headerName) {
            Scanner s = new Scanner(content);
            s.nextLine(); // skip first line
            while (s.hasNextLine()) {
                String line = s.nextLine();

                int index = line.indexOf(':');
                if (index < 0) {
                    continue;
                }
                String header = line.substring(0, index);

                if (headerName.equalsIgnoreCase(header.trim())) {
                    return line.substring(index + 1).trim();
                }
            }

            return null;
        }

        private String parseHeaderValue(DatagramPacket dp, String headerName) {
            // Decodes the packet's backing array with the platform default charset.
            return parseHeaderValue(new String(dp.getData()), headerName);
        }

        /**
         * Scanner.nextLine() strips "\r\n", so the result can be compared exactly with
         * STR_MSEARCH.
         */
        private String parseStartLine(String content) {
            Scanner s = new Scanner(content);
            return s.nextLine();
        }

        private String parseStartLine(DatagramPacket dp) {
            return parseStartLine(new String(dp.getData()));
        }

        /**
         * Formats the current time for the DATE header, in GMT with US day and month names. The Z
         * pattern prints the offset as +0000.
         */
        private String getServerTime() {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            return dateFormat.format(calendar.getTime());
        }
    }
}
