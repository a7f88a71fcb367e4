/*
 * Passes a web reply to a weakly held viewer: an "error" entry goes to handleException, and a
 * "result" string is displayed with a mime type and an encoding taken from the message's
 * "contentType" and optional "encoding" entries. storeMessage answers true for every message.
 */
package com.zalvavik.liveplay.component.callback;

import android.os.Bundle;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WebResponseHandler extends PauseHandler {
    private final WeakReference<GTWebViewer> wrViewer;

    public WebResponseHandler(GTWebViewer viewer) {
        this.wrViewer = new WeakReference<>(viewer);
    }

    @Override
    protected boolean storeMessage(Message msg) {
        return (true);
    }

    @Override
    protected void processMessage(Message msg) {
        GTWebViewer viewer = this.wrViewer.get();
        if ((msg != null) && (msg.getData() != null) && (viewer != null)) {
            Bundle msgData = msg.getData();
            Exception e = (Exception) msgData.getSerializable("error");
            if (e != null) {
                viewer.handleException(e);
            }
            String response = msgData.getString("result");
            String contentType = msgData.getString("contentType");
            // "text/html; charset=utf-8" gives mime type "text/html" and, when there is no
            // "encoding" entry, encoding "utf-8".
            String[] contentTypeSplit = null;
            if (contentType != null) {
                contentTypeSplit = contentType.split(";");
            }
            // A missing contentType leaves mimeType null; the first segment is not trimmed.
            String mimeType = ((contentTypeSplit != null) && (contentTypeSplit.length > 0)) ? contentTypeSplit[0] : null;
            String encoding = msgData.getString("encoding");
            if ((encoding == null) && (contentTypeSplit != null) && (contentTypeSplit.length > 1)) {
                // Only the second segment is used, with a leading "charset=" removed regardless of
                // case; an explicit "encoding" entry always takes precedence.
                encoding = contentTypeSplit[1].trim().replaceFirst("(?i)^charset=", "");
            }
            // Without a result nothing is displayed, even though the mime type and encoding were
            // computed.
            if (response != null) {
                viewer.displayResponse(response, mimeType, encoding);
            }
        }
    }
}
