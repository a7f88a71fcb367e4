package com.zalvavik.liveplay.component.callback;

import android.os.Message;

import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;

import java.lang.ref.WeakReference;

/**
 * A PauseHandler subclass meant to give GTDataUpdatable's an easy way to handle update messages;
 * shouldn't hold any permanent references to the Context or Fragment associated with it, as those
 * could leak if the fragment is moved onto the back stack.
 */
public class DataUpdateHandler extends PauseHandler {

    /**
     * A default reference to a GTDataUpdatable object, which holds handleException() and displayData()
     * methods. Declared as a weak reference at instantiation to prevent a context from being held by
     * a fragment that is being stored in a back stack, or other leaks due to anonymous class instantiation.
     */
    private final WeakReference<GTDataUpdatable> wrUpdatable;

    // a public constructor to allow external Contexts to instantiate it
    public DataUpdateHandler(GTDataUpdatable updatable) {
        wrUpdatable = new WeakReference<>(updatable);
    }

    // accepts all calls to store Messages
    @Override
    protected boolean storeMessage(Message msg) {
        return true;
    }

    @Override
    protected void processMessage(Message msg) {
        GTDataUpdatable updatable = wrUpdatable.get();
        if (msg == null || msg.getData() == null || updatable == null) {
            return;
        }
        // Unlike the accept and delete handlers, an error does not stop the result from being
        // read, so one message can reach both handleException and displayData.
        Exception e = (Exception) msg.getData().getSerializable("error");
        if (e != null) {
            updatable.handleException(e);
        }

        MultiMap resultMap = (MultiMap) msg.getData().getSerializable("result");
        if (resultMap != null) {
            int code = resultMap.getInt(C.api.keyName.code);
            if (code == C.api.resultCode.success) {
                updatable.displayData(resultMap);
            } else {
                // handleAPIError runs only when the reply has an error string; otherwise a non-200
                // reply is dropped.
                String errorMessage = resultMap.getString(C.api.keyName.error);
                if (errorMessage != null) {
                    updatable.handleAPIError(code, errorMessage);
                }
            }
        }
    }

    /**
     * Gets the Updatable being held by this DataUpdateHandler, or null if the reference has been collected.
     */
    public GTDataUpdatable getUpdatable() {
        return wrUpdatable.get();
    }
}
