/*
 * Delivers an unread notification count to a weakly held GTNotificationCountUpdatable and buffers
 * messages while paused. An exception goes to handleException. On a success result, the unread
 * value goes to updateNotificationCount, and non-success results are ignored.
 */
package com.zalvavik.liveplay.component.callback;

import android.os.Message;

import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;

import java.lang.ref.WeakReference;

public class NotificationCountUpdateHandler extends PauseHandler {

    private final WeakReference<GTNotificationCountUpdatable> fragmentWR;

    public NotificationCountUpdateHandler(GTNotificationCountUpdatable fragment) {
        fragmentWR = new WeakReference<>(fragment);
    }

    @Override
    protected boolean storeMessage(Message msg) {
        return true;
    }

    @Override
    protected void processMessage(Message msg) {
        GTNotificationCountUpdatable fragment = fragmentWR.get();
        if (msg == null || msg.getData() == null || fragment == null) {
            return;
        }
        Exception e = (Exception) msg.getData().getSerializable("error");
        if (e != null) {
            fragment.handleException(e);
        }
        // Processing goes on after an exception, so a bundle that carries both an error and a
        // result reports both.
        MultiMap resultMap = (MultiMap) msg.getData().getSerializable("result");
        if (resultMap != null) {
            int code = resultMap.getInt(C.api.keyName.code);
            if (code == C.api.resultCode.success) {
                int count = resultMap.getInt(C.connection.url.object.unread);
                fragment.updateNotificationCount(count);
            }
        }
    }
}
