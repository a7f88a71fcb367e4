/*
 * Comment adapter whose isEmpty always reports false, so list views consulting it treat the list
 * as populated even when it holds no comments.
 */
package com.zalvavik.liveplay.ui.adapter;

import android.content.Context;

import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTListAdapter;

import java.util.List;

public class CommentHeaderListAdapter extends CommentAdapter {

	public CommentHeaderListAdapter(Context context, int viewResourceId, APIConnector.ObjectType objectType,
                         String parentId, List<MultiMap> items, String[] fields,
                         GTListAdapter.ListItemChildClickListener onClickListener) {
		super(context, viewResourceId, objectType, parentId, items, fields, onClickListener);
	}

	@Override
	public boolean isEmpty() {
		// Zero items still return false here, so an AdapterView does not switch to its empty view.
		return false;
	}
}
