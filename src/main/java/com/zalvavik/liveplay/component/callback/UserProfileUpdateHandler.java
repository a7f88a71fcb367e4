/*
 * Handles the reply to a user-profile update: an error, or a non-success code with error text,
 * notifies the weakly held listener with the old values and the attempted changes. On success, an
 * analytics hit is recorded and the changes are broadcast as a UserProfileUpdateEvent on the local
 * event bus. The changes are rebuilt at construction with their "userName" key renamed to the
 * profile fragment's NAME key. storeMessage answers false for every message.
 */
package com.zalvavik.liveplay.component.callback;

import android.content.Context;
import android.os.Message;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.broadcast.events.UserProfileUpdateEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.ui.UserProfileFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Handler for a user profile update
 */
public class UserProfileUpdateHandler extends PauseHandler {
	public static final String[] USER_PROFILE_UPDATE_RESPONSE_PROJECTION;
	static {
		// The projection is every profile key followed by ".invalid" and ".invalid.json" variants
		// per key; for example keys a,b give a, b, a.invalid, a.invalid.json, b.invalid,
		// b.invalid.json.
		String[] userProfileUpdateResponseProjection = App.getContext().getResources().getStringArray(R.array.projection_get_user_profile);
		List<String> userProfileUpdateResponseProjectionList = new LinkedList<>(Arrays.asList(userProfileUpdateResponseProjection));
		for (String projectionItem : userProfileUpdateResponseProjection) {
			userProfileUpdateResponseProjectionList.add(projectionItem + ".invalid");
			userProfileUpdateResponseProjectionList.add(projectionItem + ".invalid.json");
		}
		USER_PROFILE_UPDATE_RESPONSE_PROJECTION = userProfileUpdateResponseProjectionList.toArray(new String[userProfileUpdateResponseProjectionList.size()]);
	}

	private WeakReference<UserProfileUpdateListener> listenerWR;
	private MultiMap oldValues;
	private MultiMap changes;
	private WeakReference<Context> contextWR;

	public UserProfileUpdateHandler(UserProfileUpdateListener listener, MultiMap oldValues, Context context) {
		this(listener, oldValues, null, context);
	}

	public UserProfileUpdateHandler(UserProfileUpdateListener listener, MultiMap oldValues, MultiMap changes, Context context) {
		super();
		this.listenerWR = new WeakReference<>(listener);
		this.oldValues = oldValues;
		this.setChanges(changes);
		this.contextWR = new WeakReference<>(context);
	}

	public void setChanges(MultiMap changes) {
		// Works on a new MultiMap built from the given changes; a "userName" value moves to
		// UserProfileFragment.NAME so that events carry the fragment's key.
		this.changes = new MultiMap(changes);
		if (this.changes.containsKey("userName")) {
			this.changes.putString(UserProfileFragment.NAME, this.changes.getString("userName"));
			this.changes.remove("userName");
		}
	}

	@Override
	protected boolean storeMessage(Message msg) {
		return false;
	}

	@Override
	protected void processMessage(Message msg) {
		UserProfileUpdateListener listener = this.listenerWR.get();
		if ((msg != null) && (msg.getData() != null) && (listener != null)) {
			Exception e = (Exception) msg.getData().getSerializable("error");
			if (e != null) {
				listener.onUserProfileUpdateFail(this.oldValues, this.changes, e);
			}
			// Without a live context the result is not examined, so a success then yields neither
			// the analytics hit nor the event.
			Context context = this.contextWR.get();
			if (context != null) {
				MultiMap result = (MultiMap) msg.getData().getSerializable("result");
				if (result != null) {
					int code = result.getInt(C.api.keyName.code);
					if (code == C.api.resultCode.success) {
						App.sendAnalyticsEventActionHit(R.string.analytics_key_event_user_profile_update_finish);
						// Success does not call the listener; the changes reach other code only
						// through this event.
						LocalEventBus.getInstance(context).raiseEvent(new UserProfileUpdateEvent(this.changes));
					} else {
						String error = result.getString(C.api.keyName.error);
						if (error != null) {
							// With error text, the listener gets a null exception; a failure code
							// without text neither toasts nor notifies.
							App.toastMsg(error);
							listener.onUserProfileUpdateFail(this.oldValues, this.changes, null);
						}
					}
				}
			}
		}
	}
}
