/*
 * Accepts points, points remaining, and a user count with a Facebook id for the player type.
 */
package com.zalvavik.liveplay.component.callback;

public interface GTPointsUpdatable {
    void setPoints(int points);
    void setPointsRemaining(int pointsRemaining);
    void setPlayerType(int userCount, String facebookId);
}
