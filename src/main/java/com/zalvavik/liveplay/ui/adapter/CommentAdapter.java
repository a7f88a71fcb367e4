/*
 * Adapter that shows comment rows held as MultiMaps. It binds the user photo, name, time and
 * message, and forwards clicks on the user header and photo with the row position. Its column keys
 * are static fields assigned from this.fields in the constructor, so every instance shares them
 * and they take the values set by the latest constructor call. A CommentCompleteEventReceiver,
 * scoped to one object type and parent id, calls insertLatestComment, which puts a locally built
 * row at the top. Event subscription is switched on and off with the paired subscribe and
 * unsubscribe methods.
 */
package com.zalvavik.liveplay.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.CommentCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.broadcast.receivers.CommentCompleteEventReceiver;
import com.zalvavik.liveplay.component.callback.CommentListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ViewHolder;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;

import java.util.List;

public class CommentAdapter extends GTListAdapter implements CommentListener {

	public static String ID;

	public static String MESSAGE;

	public static String CREATED_AT;

	public static String PHOTO_LRG;

	public static String PHOTO_SML;

	public static String USER_NAME;

	public static String USER_ID;

	public static String USER_ALIAS;

	private GTListAdapter.ListItemChildClickListener onClickListener;

	private CommentCompleteEventReceiver commentCompleteEventReceiver;

	public CommentAdapter(Context context, int viewResourceId, APIConnector.ObjectType objectType,
                        String parentId, List<MultiMap> items, String[] fields,
                        GTListAdapter.ListItemChildClickListener onClickListener) {

		super(context, viewResourceId, items, fields);

		this.onClickListener = onClickListener;

		// The receiver is bound to the given object type and parent id along with this adapter as
		// its listener.
		commentCompleteEventReceiver = new CommentCompleteEventReceiver(this, objectType, parentId);

		// The keys are taken from fields in the order shown here, so this order must match the
		// order of the fields passed to the constructor.
		CREATED_AT = this.fields.getNext();
		ID = this.fields.getNext();
		MESSAGE = this.fields.getNext();
		PHOTO_LRG = this.fields.getNext();
		PHOTO_SML = this.fields.getNext();
		USER_ALIAS = this.fields.getNext();
		USER_ID = this.fields.getNext();
		USER_NAME = this.fields.getNext();
	}

	@Override
	public String getIdKeyName() {
		return ID;
	}

	@Override
	protected View fillView(int pos, MultiMap data, View convertView) {

		/* Connector forwards child clicks to the list listener with the item position */
		final ListItemChildClickListenerConnector clickListener =
        new ListItemChildClickListenerConnector(onClickListener, pos);

		ComponentUtil.setOnClickListener(ViewHolder.get(convertView, R.id.ltCommentUserDateTime), clickListener);
		ComponentUtil.setOnClickListener(ViewHolder.get(convertView, R.id.imgCommentUserPhoto), clickListener);

		ImageView imgUserPhoto = ViewHolder.<ImageView>get(convertView, R.id.imgCommentUserPhoto);
		if(imgUserPhoto !=  null) {
			// The placeholder is set first so that a reused row never keeps the previous user's
			// photo when this comment has no small photo URL or its image is still loading.
			imgUserPhoto.setImageDrawable(res.getDrawable(R.drawable.placeholder_user_avatar));

			/* Load the small photo when there is one */
			String photoSmall = data.getString(PHOTO_SML);

			if(!TextUtils.isEmpty(photoSmall)) {
				DisplayUtil.bindUrlImage(imgUserPhoto, photoSmall,
            R.drawable.placeholder_user_avatar);
			}
		}

		TextView txtUserName = ViewHolder.<TextView>get(convertView, R.id.txtCommentUserName);
		ComponentUtil.setText(txtUserName, data, USER_NAME);

		TextView txtTime = ViewHolder.<TextView>get(convertView, R.id.txtCommentTime);
		ComponentUtil.setText(txtTime, data, CREATED_AT);

		TextView txtComment = ViewHolder.<TextView>get(convertView, R.id.txtCommentText);
		ComponentUtil.setText(txtComment, data, MESSAGE);


		return convertView;
	}

	@Override
	public void insertLatestComment(String message) {

		/* Empty comments are not shown */
		if(TextUtils.isEmpty(message)) {
			return;
		}

		MultiMap data = new MultiMap();
		data.putString(USER_NAME, AppSession.curUserName());
		data.putString(PHOTO_SML, AppSession.curUserPhoto());
		data.putString(CREATED_AT, res.getString(R.string.txt_latest_comment_timestamp));
		data.putString(MESSAGE, message);

		items.add(0, data);

		notifyDataSetChanged();
	}

	public void subscribeToEvents() {
		LocalEventBus
      .getInstance(context.getApplicationContext())
      .subscribe(CommentCompleteEvent.class, commentCompleteEventReceiver);
	}

	public void unsubscribeFromEvents() {
		LocalEventBus
      .getInstance(context.getApplicationContext())
      .unsubscribe(commentCompleteEventReceiver);
	}
}
