/*
 * Passes every newly posted comment on objects of one type to a weakly held CommentListListener,
 * along with the object id, so one listener can cover a whole list.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.CommentCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.CommentListListener;

import java.lang.ref.WeakReference;

public class CommentListCompleteEventReceiver extends LocalEventReceiver<CommentCompleteEvent> {

    private WeakReference<CommentListListener> listenerWR;
    private APIConnector.ObjectType objectType;

    public CommentListCompleteEventReceiver(CommentListListener listener, APIConnector.ObjectType objectType) {
        listenerWR = new WeakReference<CommentListListener>(listener);
        this.objectType = objectType;
    }

    @Override
    public void onEvent(CommentCompleteEvent eventData) {
        CommentListListener listener = listenerWR.get();
        // Filters only on object type, with no id check, so the listener must use the passed id to
        // place the comment.
        if(listener != null && objectType == eventData.getObjectType()){
            listener.insertLatestComment(eventData.getLatestComment(), eventData.getObjectId());
        }
    }
}
