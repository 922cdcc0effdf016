/*
 * Makes the device's HTTP side a started Android service whose pieces come up in a fixed order.
 * onCreate asks for the PresenceService binding and, without waiting for it, starts SSDPService
 * and MQTTService, so those two may run before anything listens on the port. Only the binding
 * callback calls startServer, which mounts three contexts (the REST API behind its filter chain,
 * /upnphost and /smil) on one Jetty server. The API context carries this service, its content
 * resolver and the PresenceService as attributes for the servlets. mServer and mPresenceBound
 * record what is running so that onDestroy undoes only what exists.
 */
package com.sollario.qjetty;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sollario.presence.PresenceService;
import com.sollario.qjetty.apputils.ConstantData;
import com.sollario.qjetty.apputils.WebConfigs;
import com.sollario.qjetty.webapp.InfoServlet;
import com.sollario.qjetty.webapp.JsonFilter;
import com.sollario.qjetty.webapp.RemoteFilter;
import com.sollario.qjetty.webapp.SecureFilter;
import com.sollario.qjetty.webapp.SettingsServlet;
import com.sollario.qjetty.webapp.UploadServlet;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The app's start: binds PresenceService, then serves the web API on port 8080 and starts
 * SSDPService and MQTTService. onDestroy undoes all of it.
 */
public class QJettyService extends Service {
    private static final String TAG = QJettyService.class.getSimpleName();

    // The port that SSDPService's LOCATION and MQTTService's local calls use.
    private static final int INT_JETTY_PORT = 8080;

    /**
     * Set only after a successful start; startServer returns early while it is set, and onDestroy
     * stops and clears it.
     */
    private Server mServer = null;
    /**
     * The result of bindService; onDestroy calls unbindService only when it is true, since
     * unbinding a connection that was never registered throws.
     */
    private boolean mPresenceBound = false;

    /**
     * The server is built only from here, so the API context always has a PresenceService
     * attribute when requests arrive.
     */
    private final ServiceConnection mPresenceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "PresenceService connected");
            // A later reconnect calls startServer again, which returns at once while mServer is
            // set, so the server keeps the first instance it was given.
            startServer(((PresenceService.PresenceBinder) binder).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nothing is torn down on disconnect: the running server keeps its PresenceService
            // reference.
            Log.d(TAG, "PresenceService disconnected");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound: returning null refuses any client that tries to bind this service.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // bindService is asynchronous, so startServer runs later from onServiceConnected, while
        // the two services below start at once.
        mPresenceBound = bindService(new Intent(this, PresenceService.class), mPresenceConnection,
                Context.BIND_AUTO_CREATE);
        startService(new Intent(this, SSDPService.class));
        startService(new Intent(this, MQTTService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the whole startup again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The order is services, then server, then binding, so PresenceService stays bound until
        // the server that hands it to servlets has stopped.
        stopService(new Intent(this, MQTTService.class));
        stopService(new Intent(this, SSDPService.class));
        if (mServer != null) {
            try {
                mServer.stop();
            } catch (Exception e) {
                Log.e(TAG, "Stop jetty server failed", e);
            }
            // Cleared even when stop failed, so a later startServer builds a new server.
            mServer = null;
        }
        if (mPresenceBound) {
            unbindService(mPresenceConnection);
            mPresenceBound = false;
        }
    }

    private void startServer(PresenceService presenceService) {
        // Guards against a second onServiceConnected building a second server on the same port.
        if (mServer != null) {
            return;
        }
        ServletContextHandler api = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        api.setContextPath("/" + WebConfigs.WEB_API_V1_PATH);
        api.setAttribute(ConstantData.ANDROID_CONTEXT_ATTRIBUTE, this);
        api.setAttribute(ConstantData.CONTENT_RESOLVER_ATTRIBUTE, getContentResolver());
        api.setAttribute(ConstantData.PRESENCE_SERVICE_ATTRIBUTE, presenceService);
        // The filters see direct requests only, not forwards or includes, and run in the order
        // added (RemoteFilter, then SecureFilter, then JsonFilter) before any servlet.
        EnumSet<DispatcherType> requests = EnumSet.of(DispatcherType.REQUEST);
        api.addFilter(RemoteFilter.class, "/*", requests);
        api.addFilter(SecureFilter.class, "/*", requests);
        api.addFilter(JsonFilter.class, "/*", requests);
        // Servlet paths are relative to the API context: a GET on the context path plus
        // /public/info/ reaches InfoServlet with path info "/".
        api.addServlet(UploadServlet.class, "/upload/*");
        api.addServlet(InfoServlet.class, "/public/info/*");
        api.addServlet(SettingsServlet.class, "/settings/*");

        // The UPnP and SMIL contexts sit outside the API context, so none of its filters apply to
        // them.
        ContextHandler upnp = new ContextHandler("/upnphost");
        upnp.setHandler(new UpnpResourceHandler());

        SmilResourceHandler smilHandler = new SmilResourceHandler();
        smilHandler.setResourceBase(ConstantData.STR_UPLOAD_FILE_PATH);
        ContextHandler smil = new ContextHandler("/smil");
        smil.setHandler(smilHandler);

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(api);
        contexts.addHandler(upnp);
        contexts.addHandler(smil);

        // If the port is taken, start throws; the failure is only logged and mServer stays null
        // until startServer runs again.
        Server server = new Server(INT_JETTY_PORT);
        server.setHandler(contexts);
        try {
            server.start();
            // Assigned only after start succeeds, so the guard above and onDestroy's stop see a
            // running server or none.
            mServer = server;
            Log.d(TAG, "Jetty server started on port " + INT_JETTY_PORT);
        } catch (Exception e) {
            Log.e(TAG, "Start jetty server failed", e);
        }
    }
}
