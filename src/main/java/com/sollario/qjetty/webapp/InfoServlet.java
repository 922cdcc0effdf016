/*
 * Builds the device-identity reply from PropertyUtils values and two Settings.System keys, read
 * through the resolver that RestServlet provides, and sends it with QResponse. Any JSONException
 * while building yields a 500 instead of a partial object.
 */
package com.sollario.qjetty.webapp;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.qjetty.apputils.PropertyUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /v1/public/info/: the device's properties, as {"results": {...}}.
 */
public class InfoServlet extends RestServlet {
    private static final String TAG = "InfoServlet";

    @Override
    void doGetList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        JSONObject results = new JSONObject();
        try {
            results.put("serial_number", PropertyUtils.getSerialNo());
            results.put("model_name", PropertyUtils.getModelName());
            results.put("manufacturer", PropertyUtils.getManufacturer());
            results.put("firmware_version", PropertyUtils.getFirmwareVersion());
            results.put("android_version", PropertyUtils.getAndroidVersion());
            results.put("uuid", PropertyUtils.getUUID());
            results.put("player_name", getPlayerName());
            // An unset group is sent as "" so the key is always present; SettingsServlet writes
            // this same key.
            String group = Settings.System.getString(getAndroidContentResolver(), "qbic_play_group");
            results.put("play_group", group == null ? "" : group);
            QResponse.responseOk(response, new JSONObject().put("results", results).toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error to put json: " + e);
            QResponse.responseServerError(response);
        }
    }

    /** The setting, else the property, else the serial number: the name MQTTService reports. */
    private String getPlayerName() {
        // Example: with the setting unset, the property is used, e.g. "Lobby"; a setting of "  "
        // is not empty, so it is kept and then fails the trim test below.
        String name = Settings.System.getString(getAndroidContentResolver(), "qbic_player_name");
        if (TextUtils.isEmpty(name)) {
            name = PropertyUtils.getPlayerName();
        }
        // The blank check trims, but the name returned does not: " Hall " comes back with its
        // spaces, while "  " falls back to the serial number.
        return TextUtils.isEmpty(name.trim()) ? PropertyUtils.getSerialNo() : name;
    }
}
