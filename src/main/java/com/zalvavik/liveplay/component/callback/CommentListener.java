package com.zalvavik.liveplay.component.callback;

/**
 * The comment arrives as a JSON string, not a parsed map.
 */
public interface CommentListener {
    /**
     * Inserts the latest user's comment directly to a List View
     */
    void insertLatestComment(String userCommentJson);
}
