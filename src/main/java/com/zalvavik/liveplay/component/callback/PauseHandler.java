package com.zalvavik.liveplay.component.callback;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A Handler that buffers messages while paused and sends them again on resume, for
 * messages returned from threads while the owner is not in the foreground. Subclasses should always override
 * {@link PauseHandler#processMessage(Message)} with their implementation of the task they wish
 * the PauseHandler to handle.
 */
public abstract class PauseHandler extends Handler {
    private boolean paused;
    final Queue<Message> messageQueueBuffer = new LinkedList<>();

    // Methods to be called by the owning Activity when its own onResume() and onPause() is called
    public final void onResume() {
        paused = false;
        // Buffered messages are sent again rather than processed here, so each passes through
        // handleMessage once more; if onPause runs before they arrive, they are buffered again.
        while (messageQueueBuffer.size() > 0) {
            Message msg = messageQueueBuffer.poll();
            sendMessage(msg);
        }
    }

    public final void onPause() {
        // While paused, storeMessage decides for each message whether it is kept or dropped.
        paused = true;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                // The Looper recycles the incoming Message after handleMessage returns, so a copy
                // is buffered instead of the original.
                Message msgBuffer = new Message();
                msgBuffer.copyFrom(msg);
                messageQueueBuffer.offer(msgBuffer);
            }
        } else {
            processMessage(msg);
        }
    }

    protected abstract void processMessage(Message msg);

    /**
     * Depending on the subclass implementation, a message will choose if it should be
     * stored while this handler is paused, or not stored.
     */
    protected abstract boolean storeMessage(Message msg);
}
