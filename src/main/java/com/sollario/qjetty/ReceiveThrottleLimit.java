/*
 * Reads a maximum and a used speed from a received broadcast and stores their difference in the
 * shared ConstantData.sUploadSpeed, for other code to read.
 */
package com.sollario.qjetty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollario.qjetty.apputils.ConstantData;

public class ReceiveThrottleLimit extends BroadcastReceiver {
    
    private static final boolean DEBUG = false;
    private static final String EXTRA_MAX_SPEED = "MAX_SPEED";
    private static final String EXTRA_USED_SPEED = "USED_SPEED";

    @Override
    public void onReceive(Context context, Intent intent) {
        
        // A missing MAX_SPEED falls back to sDefaultMaxSpeed and a missing USED_SPEED to 0, so
        // 1000 and 300 give 700.
        ConstantData.sUploadSpeed = intent.getLongExtra(EXTRA_MAX_SPEED, ConstantData.sDefaultMaxSpeed)
                                     - intent.getLongExtra(EXTRA_USED_SPEED, 0);
    }

}
