/*
 * Base class for REST endpoints that routes GET, POST and DELETE by the shape of the path. Each
 * doX method asks PathMatcher whether the request hits the servlet path exactly, which goes to the
 * list hook, or names a resource, which goes to the resource hook with that name. A path matching
 * neither is logged and answered with a server error. Every hook here answers not found, so a
 * subclass overrides only the ones it supports. init caches Android and service objects from
 * servlet context attributes, and subclasses reach them through protected getters.
 */
package com.sollario.qjetty.webapp;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.sollario.presence.PresenceService;
import com.sollario.qjetty.apputils.ConstantData;
import com.sollario.serial.SerialService;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet that handles the REST API.
 */
public abstract class RestServlet extends HttpServlet {
    private static final String TAG = "RestServlet";
    private ContentResolver mResolver;
    private Context mAndroidContext;

    private PresenceService mPresenceService;
    private SerialService mSerialService;

    /**
     * Builds a not-found reply naming the HTTP method and the URI, for example "Un-supported
     * method DELETE for request path:" followed by the URI, so a client can see which route has no
     * handler.
     */
    protected void responseUnsupportedRequest(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        String msg = "Un-supported method "+request.getMethod()+" for request path:"+request.getRequestURI();
        QResponse.responseNotFound(response, msg);
    }
    /**
     * The hooks are package-private, so only subclasses in this package can override them.
     */
    void doGetList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        responseUnsupportedRequest(request, response);
    }
    void doGetResource(HttpServletRequest request, HttpServletResponse response, String resource)
            throws ServletException, IOException {
        responseUnsupportedRequest(request, response);
    }
    void doPostList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        responseUnsupportedRequest(request, response);
    }
    void doPostResource(HttpServletRequest request, HttpServletResponse response, String resource)
            throws ServletException, IOException {
        responseUnsupportedRequest(request, response);
    }
    void doDeleteList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        responseUnsupportedRequest(request, response);
    }
    void doDeleteResource(HttpServletRequest request, HttpServletResponse response, String resource)
            throws ServletException, IOException {
        responseUnsupportedRequest(request, response);
    }
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // Service List
        if (PathMatcher.isExactServletPath(request)) {
          doGetList(request, response);
          return;
        }
        String resource = PathMatcher.getResourcefromPath(request);
        if (resource != null) {
          doGetResource(request, response, resource);
          return;
        }
        // Reached only when the path is neither the servlet path nor yields a resource name;
        // getPathInfo is logged to show which path failed.
        Log.e(TAG, "Error to get resource from path "+request.getPathInfo());
        QResponse.responseServerError(response);
    }
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // Service List
        if (PathMatcher.isExactServletPath(request)) {
          doPostList(request, response);
          return;
        }
        String resource = PathMatcher.getResourcefromPath(request);
        if (resource != null) {
          doPostResource(request, response, resource);
          return;
        }
        Log.e(TAG, "Error to get resource from path "+request.getPathInfo());
        QResponse.responseServerError(response);
    }
    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // Service List
        if (PathMatcher.isExactServletPath(request)) {
          doDeleteList(request, response);
          return;
        }
        String resource = PathMatcher.getResourcefromPath(request);
        if (resource != null) {
          doDeleteResource(request, response, resource);
          return;
        }
        Log.e(TAG, "Error to get resource from path "+request.getPathInfo());
        QResponse.responseServerError(response);
    }
    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init stores the config that getServletContext on the next line relies on, so it
        // has to run first.
        super.init(config);
        // getAttribute returns null for a missing attribute, so a field stays null when that
        // object was not registered on the servlet context, and its getter below returns that
        // null.
        mResolver = (ContentResolver)getServletContext().
                      getAttribute(ConstantData.CONTENT_RESOLVER_ATTRIBUTE);
        mAndroidContext = (Context) config.getServletContext().
                   getAttribute(ConstantData.ANDROID_CONTEXT_ATTRIBUTE);
        mPresenceService = (PresenceService) config.getServletContext().
                   getAttribute(ConstantData.PRESENCE_SERVICE_ATTRIBUTE);
        mSerialService = (SerialService) config.getServletContext().
                   getAttribute(ConstantData.SERIAL_SERVICE_ATTRIBUTE);
    }

    /**
     * Each getter returns null until init has run.
     */
    protected Context getAndroidContext() {
        return mAndroidContext;
    }

    protected ContentResolver getAndroidContentResolver() {
        return mResolver;
    }

    protected PresenceService getPresenceService() {
        return mPresenceService;
    }

    protected SerialService getSerialService() {
        return mSerialService;
    }
}
