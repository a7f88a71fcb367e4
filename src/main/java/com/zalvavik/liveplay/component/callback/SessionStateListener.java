/*
 * Callback that receives a session's new state, an exception and the session type.
 */
package com.zalvavik.liveplay.component.callback;

import com.zalvavik.liveplay.session.AppSession;

public interface SessionStateListener {

	public void onSessionStateChange(AppSession.State state, Exception e, AppSession.SessionType sessionType);

}
