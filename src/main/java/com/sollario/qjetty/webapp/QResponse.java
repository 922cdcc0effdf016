/*
 * Every public helper ends in write, either directly (responseOk) or through responseDetail, so
 * each reply gets the JSON content type, a status and the body followed by a line break. The error
 * helpers differ only in status and message; their body is always an object whose single key is
 * "detail".
 */
package com.sollario.qjetty.webapp;

import android.util.Log;

import com.sollario.qjetty.apputils.ConstantData;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the REST API's responses: a body as it is, or a JSON object {"detail": "..."} with the
 * status that goes with it.
 */
public class QResponse {
    private static final String TAG = "QResponse";

    public static void responseOk(HttpServletResponse resp, String body) throws IOException {
        write(resp, HttpServletResponse.SC_OK, body);
    }

    public static void responseDetail(HttpServletResponse resp, int status, String detail)
            throws IOException {
        JSONObject obj = new JSONObject();
        try {
            // If put fails, the error is only logged and an empty object "{}" is still sent with
            // the status.
            obj.put("detail", detail);
        } catch (JSONException e) {
            Log.e(TAG, "Error to put json: " + e);
        }
        write(resp, status, obj.toString());
    }

    public static void responseBadRequest(HttpServletResponse resp, String detail) throws IOException {
        responseDetail(resp, HttpServletResponse.SC_BAD_REQUEST, detail);
    }

    public static void responseNotFound(HttpServletResponse resp, String detail) throws IOException {
        responseDetail(resp, HttpServletResponse.SC_NOT_FOUND, detail);
    }

    public static void responseServerError(HttpServletResponse resp) throws IOException {
        responseDetail(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error.");
    }

    public static void responseUnAuthorized(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // The message names the path asked for, e.g. "... access token is needed for
        // /v1/settings/play_group".
        responseDetail(resp, HttpServletResponse.SC_UNAUTHORIZED,
                "Unauthorized, a valid access token is needed for " + req.getRequestURI());
    }

    public static void invalidContentType(HttpServletResponse resp) throws IOException {
        responseDetail(resp, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                "Unsupported content type, only application/json and multipart/form-data are accepted.");
    }

    public static void invalidJsonFormat(HttpServletResponse resp, String body, String error)
            throws IOException {
        // The raw body is echoed into the detail: a body "{bad" gives "Invalid JSON format:
        // <parser message> in {bad".
        responseBadRequest(resp, "Invalid JSON format: " + error + " in " + body);
    }

    private static void write(HttpServletResponse resp, int status, String body) throws IOException {
        // The content type must be set before getWriter, otherwise the writer's charset is already
        // fixed and the UTF-8 in the type is not applied.
        resp.setContentType(ConstantData.CONTENT_TYPE_JSON_UTF8);
        resp.setStatus(status);
        PrintWriter writer = resp.getWriter();
        // println adds a line break after the body; nothing is flushed or closed here, and the
        // container commits the response when the request ends.
        writer.println(body);
    }
}
