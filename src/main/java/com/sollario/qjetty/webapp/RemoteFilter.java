/*
 * Gates every request by where it comes from. init reads the ContentResolver and Android Context
 * stored as servlet context attributes. doFilter passes a request on only when it comes from the
 * device's own address or the remote control setting is on; otherwise it answers with a bad
 * request.
 */
package com.sollario.qjetty.webapp;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.sollario.qjetty.apputils.ConstantData;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class RemoteFilter implements Filter {
    private static final String TAG = "RemoteFilter";
    private ContentResolver mResolver;
    Context mAndroidContext;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        mResolver = (ContentResolver)filterConfig.getServletContext().
                      getAttribute(ConstantData.CONTENT_RESOLVER_ATTRIBUTE);
        mAndroidContext = (Context) filterConfig.getServletContext().getAttribute(
                ConstantData.ANDROID_CONTEXT_ATTRIBUTE);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // If it is local host or qbic remote control is enabled, we processing request,
        // otherwise, return error message.
        if (request.getLocalAddr().equals(request.getRemoteAddr()) || isQbicRemoteControlOn()) {
            chain.doFilter(request, response);
        } else {
            QResponse.responseBadRequest(httpResponse, "Remote access is disabled.");
        }
    }

    /**
     * Reads the global setting through the resolver set in init, so init must run first. When the
     * setting is absent the default 1 applies, and any nonzero value, not only 1, counts as
     * enabled.
     */
    public boolean isQbicRemoteControlOn() {
        final int defaultValue = 1; /// (external access enabled by default)
        int on = Settings.Global.getInt(mResolver, "qbic_remote_control_enabled",
                    defaultValue);
        return (on != 0);
    }
    @Override
    public void destroy() {
    }
}
