/*
 * Handles the reply to a vote on one object. An error, or a non-success code with error text,
 * calls the weakly held listener's onVoteFail with the stored list position and vote type. Success
 * sends the vote type's analytics finish event and raises a VoteCompleteEvent carrying the object
 * id, the type and the full result. Vote field names come from the projection_vote resource, read
 * once at class load. storeMessage answers false for every message.
 */
package com.zalvavik.liveplay.component.callback;

import android.content.Context;
import android.os.Message;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.broadcast.events.VoteCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.component.type.VoteType;
import com.zalvavik.liveplay.constant.C;

import java.lang.ref.WeakReference;

public class VoteHandler extends PauseHandler {
	public static final String VOTE_NO;
	public static final String EASY_NO;
	public static final String LOL_NO;
	public static final String HARD_NO;
	public static final String POINTS;
	public static final String RATED;
	public static final String RATED_EASY;
	public static final String RATED_LOL;
	public static final String RATED_HARD;
	public static final String DIM_ID;
	
	static {
		// Each getNext call takes the following entry, so these ten constants must keep the same
		// order as the resource entries.
		ProjectionList projectionList = new ProjectionList(R.array.projection_vote);
		VOTE_NO = projectionList.getNext();
		EASY_NO = projectionList.getNext();
		LOL_NO = projectionList.getNext();
		HARD_NO = projectionList.getNext();
		POINTS = projectionList.getNext();
		RATED = projectionList.getNext();
		RATED_EASY = projectionList.getNext();
		RATED_LOL = projectionList.getNext();
		RATED_HARD = projectionList.getNext();
		DIM_ID = projectionList.getNext();
	}
	
	private WeakReference<VoteListener> listenerWR;
	private String objectId;
	private VoteType type;
	/**
	 * Echoed back only in onVoteFail calls, never in the success event.
	 */
	private int position;
	private WeakReference<Context> contextWR;

	public VoteHandler(VoteListener listener, String objectId, VoteType type, int position, Context context) {
		this.listenerWR = new WeakReference<>(listener);
		this.objectId = objectId;
		this.type = type;
		this.position = position;
		this.contextWR = new WeakReference<>(context);
	}

	@Override
	protected boolean storeMessage(Message msg) {
		return (false);
	}

	@Override
	protected void processMessage(Message msg) {
		VoteListener listener = this.listenerWR.get();
		if ((msg != null) && (msg.getData() != null) && (listener != null)) {
			Exception e = (Exception) msg.getData().getSerializable("error");
			if (e != null) {
				listener.onVoteFail(this.position, this.type, e);
			}
			// A collected context skips result handling entirely, including the analytics event.
			Context context = this.contextWR.get();
			if (context != null) {
				MultiMap result = (MultiMap) msg.getData().getSerializable("result");
				if (result != null) {
					int code = result.getInt(C.api.keyName.code);
					if (code == C.api.resultCode.success) {
						// The type may be null; then only the analytics event is skipped, and the
						// completion event still carries the null type.
						if (this.type != null) {
							this.type.sendAnalyticsFinishEvent();
						}
						LocalEventBus.getInstance(context).raiseEvent(new VoteCompleteEvent(this.objectId, this.type, result));
					} else {
						String error = result.getString(C.api.keyName.error);
						if (error != null) {
							App.toastMsg(error);
							listener.onVoteFail(this.position, this.type, null);
						}
					}
				}
			}
		}
	}
}
