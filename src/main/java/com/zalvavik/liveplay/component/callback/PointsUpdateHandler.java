/*
 * Applies a points-update reply to a weakly held updatable: on a success code it sets points,
 * remaining points and, when present, the player type, and otherwise it toasts the server's error
 * text. Key names come from a resource projection read once at class load. Exceptions carried in
 * the message go to App's global resolver, not to the updatable.
 */
package com.zalvavik.liveplay.component.callback;

import android.os.Message;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

import java.lang.ref.WeakReference;

/**
 * The (default) handler for points updates
 */
public class PointsUpdateHandler extends PauseHandler {
	/**
	 * Read from app resources during class initialisation, so App's context must already be
	 * available when this class is first touched.
	 */
	public static final String[] PROJECTION = App.getContext().getResources().getStringArray(R.array.projection_get_points_update);
	public static final String POINTS;
	public static final String POINTS_AVAILABLE;
	public static final String PLAYER_TYPE;
	public static final String PLAYER_TYPE_ID;
	public static final String PLAYER_TYPE_NAME;
	
	static {
		// Each getNext call takes the following projection entry, so these five assignments must
		// keep the same order as the resource array.
		ProjectionList projectionList = new ProjectionList(PROJECTION);
		POINTS = projectionList.getNext();
		POINTS_AVAILABLE = projectionList.getNext();
		PLAYER_TYPE = projectionList.getNext();
		PLAYER_TYPE_ID = projectionList.getNext();
		PLAYER_TYPE_NAME = projectionList.getNext();
	}
	
	protected WeakReference<GTPointsUpdatable> wrUpdatable;

	public PointsUpdateHandler(GTPointsUpdatable updatable) {
		this.wrUpdatable = new WeakReference<>(updatable);
	}

	@Override
	protected boolean storeMessage(Message msg) {
		return (true);
	}

	@Override
	protected void processMessage(Message msg) {
		GTPointsUpdatable updatable = this.wrUpdatable.get();
		if ((msg != null) && (msg.getData() != null) && (updatable != null)) {
			Exception e = (Exception) msg.getData().getSerializable("error");
			if (e != null) {
				App.resolveException(GTException.wrapException(e));
			}
			MultiMap result = (MultiMap) msg.getData().getSerializable("result");
			if (result != null) {
				// The reply code decides the branch: success applies the values, and any other
				// code only shows the error text if one is present.
				int code = result.getInt(C.api.keyName.code);
				if (code == C.api.resultCode.success) {
					updatable.setPoints(result.getInt(POINTS));
					updatable.setPointsRemaining(result.getInt(POINTS_AVAILABLE));
					// The player type is a nested map; when it is absent, setPlayerType is not
					// called and the updatable keeps its previous type.
					MultiMap rawPlayerType = result.getMap(PLAYER_TYPE);
					if (rawPlayerType != null) {
						updatable.setPlayerType(rawPlayerType.getInt(PLAYER_TYPE_ID), rawPlayerType.getString(PLAYER_TYPE_NAME));
					}
				} else {
					String error = result.getString(C.api.keyName.error);
					if (error != null) {
						App.toastMsg(error);
					}
				}
			}
		}
	}
}
