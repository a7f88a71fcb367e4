/*
 * Shows the same activity rows as its parent but reports itself as never empty, so a list using it
 * will not switch to its empty view even when there are no items.
 */
package com.zalvavik.liveplay.ui.adapter;

import android.content.Context;

import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTListAdapter;

import java.util.List;

public class ActivityHeaderListAdapter extends ActivityAdapter {

    public ActivityHeaderListAdapter(Context context, int resource, List<MultiMap> items, String[] fields,
                                     boolean isDetached, GTListAdapter.ListItemChildClickListener onClickListener) {
        super(context, resource, items, fields, isDetached, onClickListener);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

}
