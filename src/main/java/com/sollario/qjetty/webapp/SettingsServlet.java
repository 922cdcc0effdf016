/*
 * Accepts a POST only for the play_group resource, whose name RestServlet extracts from the path.
 * It reads the JSON body's "value" and stores it in Settings.System qbic_play_group, which
 * InfoServlet reports, then echoes the stored value back.
 */
package com.sollario.qjetty.webapp;

import android.provider.Settings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /v1/settings/play_group {"value": "group"}: sets the play group.
 */
public class SettingsServlet extends RestServlet {
    private static final String RESOURCE_PLAY_GROUP = "play_group";

    @Override
    void doPostResource(HttpServletRequest request, HttpServletResponse response, String resource)
            throws ServletException, IOException {
        // Any other name, including null when the path has no resource, gets a 400.
        if (!RESOURCE_PLAY_GROUP.equals(resource)) {
            QResponse.responseBadRequest(response, "un-recognized resource name " + resource);
            return;
        }
        StringBuffer body = QUtils.buildStringBufferFromRequest(request);
        // An unreadable body is treated as a server-side failure (500), not a client error.
        if (body == null) {
            QResponse.responseServerError(response);
            return;
        }
        try {
            // A body that is not an object, or that lacks "value", throws here and becomes a 400
            // carrying the parser message; a number such as {"value": 3} is stored as "3".
            String group = new JSONObject(body.toString()).getString("value");
            Settings.System.putString(getAndroidContentResolver(), "qbic_play_group", group);
            QResponse.responseOk(response, new JSONObject().put("value", group).toString());
        } catch (JSONException e) {
            QResponse.invalidJsonFormat(response, body.toString(), e.getMessage());
        }
    }
}
