package com.sollario.serial;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The serial service that RestServlet hands to its subclasses; none of them calls it yet.
 */
public class SerialService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
