/*
 * Routes each message on the encoder's looper thread to SpeexEncodeThread.handleMessage, printing
 * any exception so one failing message does not end the loop.
 */
package com.evrovan.speech.encode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class EncodeHandler extends Handler {
    final SpeexEncodeThread owner;

    EncodeHandler(SpeexEncodeThread owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        try {
            owner.handleMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
