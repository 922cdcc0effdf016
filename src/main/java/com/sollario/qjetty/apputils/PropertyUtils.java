package com.sollario.qjetty.apputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Class to query device properties and other device info
 */
public class PropertyUtils {
    private static final boolean DEBUG = false;

    private static final String TAG = PropertyUtils.class.getSimpleName();

    /**
     * Get the device UUID
     * @return empty string if there is error.
     */
    public static String getUUID() {
        return getSystemProperties("ro.device.uuid");
    }

    /**
     * Get the device serial number
     * @return empty string if there is error
     */
    public static String getSerialNo() {
        return getSystemProperties("ro.serialno");
    }

    /**
     * Get the firmware version
     * @return empty string if there is error
     */
    public static String getFirmwareVersion() {
        return getSystemProperties("ro.build.display.id");
    }

    /**
     * Get the player name
     * @return empty string if there is error
     */
    public static String getPlayerName() {
        return getSystemProperties("persist.sys.qbic-player-name");
    }

    /**
     * Get android version name
     * @return empty string if there is error
     */
    public static String getAndroidVersion() {
        return getSystemProperties("ro.build.version.release");
    }

    /**
     * Get device model name
     * @return empty string if there is error
     */
    public static String getModelName() {
        return getSystemProperties("ro.product.model");
    }

    /**
     * Get manufacturer of this device
     * @return empty string if there is an error
     */
    public static String getManufacturer() {
        return getSystemProperties("ro.product.manufacturer");
    }

    /**
     * Get the display name of this device
     * @return empty string if there is an error
     */
    public static String getDisplayName() {
        return getSystemProperties("ro.product.model.display");
    }

    /**
     * Get the system properties
     * @param key The key of system property
     * @return The value of system property or empty string if there is an error
     */
    public static String getSystemProperties(String key) {
        String ret = "";
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");

            //Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes= new Class[1];
            paramTypes[0]= String.class;

            Method get = SystemProperties.getMethod("get", paramTypes);

            //Parameters
            Object[] params = new Object[1];
            params[0] = key;

            Object obj = get.invoke(SystemProperties, params);
            if (obj instanceof String) {
                ret = (String) obj;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "getSystemProperties, Fail to get"+" "+key, e);
        }
        return ret;
    }

    /**
     * Check if it is an IPV4 address
     * @param line  The ip address
     * @return True if it is an IPV4 address, false otherwise
     */
    public static boolean isIpv4Addr(String line) {
        // An address without ':' is taken as IPv4
        return line.indexOf(':')<0;
    }

    /**
     * Get the ip address from a network interface
     * @param aInterface The network interface, or null to search all interfaces
     * @return The IP address of the interface, or empty string if none
     */
    public static String getIPv4Address(NetworkInterface aInterface) {
        if (aInterface != null) {
            List<InetAddress> addrs = Collections.list(aInterface.getInetAddresses());
            for (InetAddress addr : addrs) {
                if (!addr.isLoopbackAddress() && PropertyUtils.isIpv4Addr(addr.getHostAddress())) {
                    return addr.getHostAddress().toUpperCase(Locale.US);
                }
            }
        } else {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress() && PropertyUtils.isIpv4Addr(addr.getHostAddress())) {
                            return addr.getHostAddress().toUpperCase(Locale.US);
                        }
                    }
                    
                }
            } catch (Exception ex) {
                Log.e(TAG, "getIPv4AddressIntf failed", ex);
            }
        }
        return "";
    }

    /**
     * Get the interface of available IPV4
     * @return the network interface of available IPV4
     */
    public static NetworkInterface getIPv4AddressIntf() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (getIPv4Address(intf).length() > 0 ) return intf;
            }
        } catch (Exception ex) {
            Log.e(TAG, "getIPv4AddressIntf failed", ex);
        }
        return null;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }
}
