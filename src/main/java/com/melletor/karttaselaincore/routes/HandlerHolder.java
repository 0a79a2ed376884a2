/*
 * Holds an optional Handler; cancel() removes all its pending callbacks and messages, then clears
 * it.
 */
package com.melletor.karttaselaincore.routes;

import android.os.Handler;

public class HandlerHolder {
    private Handler handler;

    public void cancel() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }
}
