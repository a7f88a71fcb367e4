/*
 * Inserts a newly posted comment into a weakly held CommentListener, but only for the single
 * object, identified by type and id, that this receiver was created for.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.CommentCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.CommentListener;

import java.lang.ref.WeakReference;

public class CommentCompleteEventReceiver extends LocalEventReceiver<CommentCompleteEvent> {

    private WeakReference<CommentListener> listenerWR;
    private APIConnector.ObjectType objectType;
    private String objectId;

    public CommentCompleteEventReceiver(CommentListener listener, APIConnector.ObjectType objectType, String objectId) {
        listenerWR = new WeakReference<CommentListener>(listener);
        this.objectType = objectType;
        this.objectId = objectId;
    }

    @Override
    public void onEvent(CommentCompleteEvent eventData) {
        CommentListener listener = listenerWR.get();
        // Both filters must match: the object type is compared by reference and the ids by equals.
        // A receiver built with a null objectId never forwards anything, and a type match with a
        // different id is ignored.
        if(listener != null && objectType == eventData.getObjectType() && objectId != null && objectId.equals(eventData.getObjectId())){
            listener.insertLatestComment(eventData.getLatestComment());
        }
    }
}
