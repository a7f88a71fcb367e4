/*
 * Delivers a plaintext reply from a message's data bundle to a weakly held recipient: an "error"
 * entry goes to handleException and a "result" string to handleResponse, both in that order when
 * both are present; storeMessage answers true for every message.
 */
package com.zalvavik.liveplay.component.callback;

import android.os.Message;

import java.lang.ref.WeakReference;

public class PlaintextResponseHandler extends PauseHandler {
    private final WeakReference<GTPlaintextResponseRecipient> wrRecipient;

    public PlaintextResponseHandler(GTPlaintextResponseRecipient recipient) {
        this.wrRecipient = new WeakReference<>(recipient);
    }

    @Override
    protected boolean storeMessage(Message msg) {
        return (true);
    }

    @Override
    protected void processMessage(Message msg) {
        // If the recipient has been garbage collected, the message is dropped without any call.
        GTPlaintextResponseRecipient recipient = this.wrRecipient.get();
        if ((msg != null) && (msg.getData() != null) && (recipient != null)) {
            Exception e = (Exception) msg.getData().getSerializable("error");
            if (e != null) {
                recipient.handleException(e);
            }
            String response = msg.getData().getString("result");
            if (response != null) {
                recipient.handleResponse(response);
            }
        }
    }
}
