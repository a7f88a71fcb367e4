/*
 * Binds score rows showing rank, user photo, name and points, with each row identified by its user
 * id. The constructor takes eight keys in order from the inherited fields sequence and stores them
 * in static constants, which all instances share and each new instance overwrites.
 */
package com.zalvavik.liveplay.ui.adapter;

import android.content.Context;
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

public class ScoreAdapter
	extends GTListAdapter {
	public static String RANK;
	public static String NAME;
	public static String USER_ID;
	public static String POINTS;
	public static String PHOTO_SML;
	public static String PHOTO_LRG;
	public static String ALIAS;
	public static String DESCRIPTION;

	public ScoreAdapter(Context context, int viewResourceId, List<MultiMap> items, String[] projectionArray) {
		super(context, viewResourceId, items, projectionArray);

		// The assignment order maps the field sequence onto keys: the first key becomes ALIAS and
		// the eighth becomes RANK.
		ALIAS = fields.getNext();
		USER_ID = fields.getNext();
		NAME = fields.getNext();
		DESCRIPTION = fields.getNext();
		PHOTO_LRG = fields.getNext();
		PHOTO_SML = fields.getNext();
		POINTS = fields.getNext();
		RANK = fields.getNext();
	}

	@Override
	public String getIdKeyName() {
		// Rows are looked up by user id, not by alias.
		return USER_ID;
	}

	@Override
	protected View fillView(int position, MultiMap currentElement, View convertView) {
		TextView txtRank = ViewHolder.get(convertView, R.id.txtScoreRank);
		ComponentUtil.setText(txtRank, String.valueOf(currentElement.getInt(RANK)));

		ImageView imgUser = ViewHolder.get(convertView, R.id.imgScoreUser);
		String userImgUrl = currentElement.getString(PHOTO_SML);
		if (imgUser != null) {
			// With a URL, the image loader gets the placeholder as its fallback. Without one, the
			// placeholder is set directly so a reused view drops the old photo.
			if (!TextUtils.isEmpty(userImgUrl)) {
				DisplayUtil.bindUrlImage(imgUser, userImgUrl, R.drawable.placeholder_user_avatar);
			}
			else {
				imgUser.setImageDrawable(res.getDrawable(R.drawable.placeholder_user_avatar));
			}
		}

		TextView txtName = ViewHolder.get(convertView, R.id.txtScoreUserName);
		// String.valueOf turns a null name into the literal text null.
		ComponentUtil.setText(txtName, String.valueOf(currentElement.getString(NAME)));

		// Points show only when the key exists and its value is above zero. A missing key or 0
		// hides the layout, while 15 shows "15".
		boolean pointsVisible = currentElement.containsKey(POINTS);
		int points = currentElement.getInt(POINTS);
		pointsVisible &= points > 0;
		View ltPoints = ViewHolder.get(convertView, R.id.ltScorePoints);
		if (ltPoints != null) {
			ltPoints.setVisibility(pointsVisible ? View.VISIBLE : View.GONE);
		}
		if (pointsVisible) {
			// The text is updated only while visible, so a hidden layout may still hold an older
			// value.
			TextView txtPoints = ViewHolder.get(convertView, R.id.txtScorePoints);
			ComponentUtil.setText(txtPoints, String.valueOf(points));
		}

		return convertView;
	}
}
