/*
 * Receives a raw response string and its url for inserting the latest comment.
 */
package com.zalvavik.liveplay.component.callback;

public interface CommentListListener {
    void insertLatestComment(String responseString, String url);
}
