package com.sollario.qjetty.webapp;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the REST API: the request body, and the admin password check.
 */
public class QUtils {
    private static final String TAG = "QUtils";
    private static final String KEY_ADMIN_PASSWORD = "qbic_admin_password";

    /** The request body, or null when it cannot be read. */
    public static StringBuffer buildStringBufferFromRequest(HttpServletRequest req) {
        StringBuffer buffer = new StringBuffer();
        try {
            BufferedReader reader = req.getReader();
            char[] chars = new char[4096];
            int count;
            while ((count = reader.read(chars)) != -1) {
                buffer.append(chars, 0, count);
            }
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "Error to read the request body: " + e);
            return null;
        }
        return buffer;
    }

    /** True only when the password equals Settings.Global qbic_admin_password; unset matches nothing. */
    public static boolean verifyAdminPassword(String password, ContentResolver resolver) {
        String adminPassword = Settings.Global.getString(resolver, KEY_ADMIN_PASSWORD);
        return adminPassword != null && adminPassword.equals(password);
    }
}
