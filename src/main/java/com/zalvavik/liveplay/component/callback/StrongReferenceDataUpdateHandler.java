/*
 * Variant of DataUpdateHandler that holds its updatable strongly and routes replies itself: an
 * "error" entry goes to handleException, a success-coded "result" map to displayData, and any
 * other code with error text to handleAPIError. storeMessage answers true for every message.
 */
package com.zalvavik.liveplay.component.callback;

import android.os.Message;

import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;

/**
 * A {@link DataUpdateHandler} with a strong reference to a {@link GTDataUpdatable} instead
 * of a {@link java.lang.ref.WeakReference}, so that the {@link GTDataUpdatable} cannot be garbage collected.
 */
public class StrongReferenceDataUpdateHandler extends DataUpdateHandler {
    /**
     * Held strongly and returned by getUpdatable, so the updatable stays reachable for as long as
     * this handler is.
     */
    private final GTDataUpdatable updatable;

    public StrongReferenceDataUpdateHandler(GTDataUpdatable updatable) {
        super(updatable);
        this.updatable = updatable;
    }

    @Override
    protected boolean storeMessage(Message msg) {
        return true;
    }

    @Override
    protected void processMessage(Message msg) {
        // Unlike the weak-reference handlers, there is no check for a collected updatable here.
        if ((msg != null) && (msg.getData() != null)) {
            Exception e = (Exception) msg.getData().getSerializable("error");
            if (e != null) {
                this.updatable.handleException(e);
            }
            MultiMap result = (MultiMap) msg.getData().getSerializable("result");
            if (result != null) {
                int code = result.getInt(C.api.keyName.code);
                if (code == C.api.resultCode.success) {
                    this.updatable.displayData(result);
                } else {
                    // A non-success code with no error text is ignored and reaches no callback.
                    String error = result.getString(C.api.keyName.error);
                    if (error != null) {
                        this.updatable.handleAPIError(code, error);
                    }
                }
            }
        }
    }

    @Override
    public GTDataUpdatable getUpdatable() {
        return this.updatable;
    }
}
