/*
 * Handles the response to a follow or unfollow request. On success it records an analytics hit and
 * raises a FollowCompleteEvent with the negated followed flag and the full result map. On an
 * exception, or on an API error that has a message, it calls onFollowFail on a weakly held
 * listener with the row position. Messages that arrive while paused are discarded, not buffered.
 */
package com.zalvavik.liveplay.component.callback;

import android.content.Context;
import android.os.Message;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.broadcast.events.FollowCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.constant.C;

import java.lang.ref.WeakReference;

public class FollowHandler extends PauseHandler {
    public static final String FOLLOWED;
    public static final String NEW_FOLLOW;

    static {
        ProjectionList projectionList = new ProjectionList(R.array.projection_follow);
        FOLLOWED = projectionList.getNext();
        NEW_FOLLOW = projectionList.getNext();
    }

    private WeakReference<FollowListener> listenerWR;
    private String objectId;
    /**
     * Passed unchanged to onFollowFail, but negated in the completion event.
     */
    private boolean followed;
    private int position;

    private WeakReference<Context> contextWR;

    public FollowHandler(FollowListener listener,
                         String objectId,
                         boolean followed,
                         int position,
                         Context context) {
        listenerWR = new WeakReference<>(listener);
        this.objectId = objectId;
        this.followed = followed;
        this.position = position;

        contextWR = new WeakReference<>(context);
    }

    @Override
    protected boolean storeMessage(Message msg) {
        return false;
    }

    @Override
    protected void processMessage(Message msg) {
        FollowListener listener = listenerWR.get();
        if (msg == null || msg.getData() == null || listener == null) {
            return;
        }

        // An exception does not end processing: if the bundle also holds a result map, that map is
        // still handled below.
        Exception e = (Exception) msg.getData().getSerializable("error");
        if (e != null) {
            listener.onFollowFail(position, followed, e);
        }

        // If the Context has been collected, the result is ignored even though the listener is
        // alive.
        Context context = contextWR.get();
        if (context == null) {
            return;
        }
        MultiMap resultMap = (MultiMap) msg.getData().getSerializable("result");
        if (resultMap == null) {
            return;
        }
        int code = resultMap.getInt(C.api.keyName.code);
        if (code == C.api.resultCode.success) {
            App.sendAnalyticsEventActionHit(R.string.analytics_key_event_user_follow_finish);
            LocalEventBus.getInstance(context).raiseEvent(new FollowCompleteEvent(objectId,
                    !followed, resultMap));
        } else {
            String errorMessage = resultMap.getString(C.api.keyName.error);
            if (errorMessage != null) {
                App.toastMsg(errorMessage);
                // The exception argument is null here, which marks an API error apart from the
                // thrown-exception branch above.
                listener.onFollowFail(position, followed, null);
            }
        }
    }
}
