/*
 * Binds notification rows, each showing a photo, content text and time, with unread rows drawn on
 * a highlighted background and with bold content. The constructor fills static key names from the
 * inherited fields sequence and type labels from string resources. fillView then reads those keys
 * from each row's MultiMap. Only the photo is clickable, and its clicks go to the listener given
 * to the constructor, along with the row position.
 */
package com.zalvavik.liveplay.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ViewHolder;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;

import java.util.List;

public class NotificationAdapter
	extends GTListAdapter {
	/**
	 * These are static, so every construction reloads these labels from resources and all
	 * instances share the most recent values.
	 */
	public static String TYPE_USER;
	public static String TYPE_CLAIM;
	public static String TYPE_CHALLENGE;
	public static String TYPE_GAME;
	
	public static String ID;
	public static String USER_ID;
	public static String CHALLENGE_ID;
	public static String TYPE;
	public static String CONTENT;
	public static String PHOTO_SMALL;
	public static String CREATED_AT;
	public static String READ;

	/**
	 * Receives clicks on a row's photo, together with the position of that row.
	 */
	private ListItemChildClickListener onClickListener;

	public NotificationAdapter(Context context, int viewResourceId, List<MultiMap> items, String[] projectionArray, ListItemChildClickListener onClickListener) {
		super(context, viewResourceId, items, projectionArray);
		this.onClickListener = onClickListener;
		
		NotificationAdapter.TYPE_USER = res.getString(R.string.type_user);
		NotificationAdapter.TYPE_CLAIM = res.getString(R.string.type_claim);
		NotificationAdapter.TYPE_CHALLENGE = res.getString(R.string.type_challenge);
		NotificationAdapter.TYPE_GAME = res.getString(R.string.type_game);

		// Each getNext call takes the next key in order, so the order of these lines decides which
		// key each constant names. Swapping two lines swaps the fields they read.
		ID = fields.getNext();
		USER_ID = fields.getNext();
		CHALLENGE_ID = fields.getNext();
		PHOTO_SMALL = fields.getNext();
		CONTENT = fields.getNext();
		CREATED_AT = fields.getNext();
		READ = fields.getNext();
		TYPE = fields.getNext();
	}

	@Override
	public String getIdKeyName() {
		return ID;
	}

	@Override
	protected View fillView(int position, MultiMap currentElement, View convertView) {
		// A connector is created on each bind so that the click reports the position of the row
		// this view is showing now, not a row it showed earlier.
		ListItemChildClickListenerConnector listenerConnector = new ListItemChildClickListenerConnector(onClickListener, position);
		
		ImageView imgNotificationPhoto = ViewHolder.get(convertView, R.id.imgNotificationPhoto);
		TextView txtNotificationContent = ViewHolder.get(convertView, R.id.txtNotificationContent);
		TextView txtNotificationTime = ViewHolder.get(convertView, R.id.txtNotificationTime);

		ComponentUtil.setOnClickListener(imgNotificationPhoto, listenerConnector);

		// display photo
		if (imgNotificationPhoto != null) {
			// The placeholder is set before any URL is bound, so a reused view never keeps the
			// previous row's photo when this row has an empty photo URL.
			imgNotificationPhoto.setImageDrawable(res.getDrawable(R.drawable.placeholder_user_avatar));
			String photoSmall = currentElement.getString(PHOTO_SMALL);
			if (!TextUtils.isEmpty(photoSmall)) {
				DisplayUtil.bindUrlImage(imgNotificationPhoto, photoSmall, R.drawable.placeholder_user_avatar);
			}
		}

		// set up item background, based on read state
		boolean read = currentElement.getBoolean(READ);
		// Read rows get the plain background and unread rows the highlight. For example, READ
		// false selects bg_simple_social_highlight.
		View ltItem = ViewHolder.get(convertView, R.id.ltNotification);
		int bgResId = read ? R.drawable.bg_simple : R.drawable.bg_simple_social_highlight;
		ComponentUtil.setBackgroundResourceRestoringPadding(ltItem, bgResId);
		
		// set up content display, based on read state
		if (txtNotificationContent != null) {
			txtNotificationContent.setText(currentElement.getString(CONTENT, true));
			txtNotificationContent.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
		}
		
		ComponentUtil.setText(txtNotificationTime, currentElement.getString(CREATED_AT, true));

		return convertView;
	}
}
