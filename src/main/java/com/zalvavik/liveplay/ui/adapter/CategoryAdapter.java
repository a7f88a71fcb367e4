/*
 * Binds category names into single text rows for list or spinner use. The item keys are read once
 * from the category projection, and the id key lets the base adapter find items by category id.
 */
package com.zalvavik.liveplay.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.component.model.ViewHolder;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.util.ComponentUtil;

import java.util.List;

public class CategoryAdapter
        extends GTListAdapter
        implements SpinnerAdapter {

    public static final String ID;
    public static final String NAME;

    static {
        // The id and name keys are read in projection order; swapping the two calls would swap the
        // keys.
        ProjectionList fields = new ProjectionList(R.array.projection_get_category_list, 1);
        ID = fields.getNext();
        NAME = fields.getNext();
    }

    public CategoryAdapter(Context context, int resource, List<MultiMap> items, String[] fields) {
        super(context, resource, items, fields);
    }

    @Override
    public String getIdKeyName() {
        return ID;
    }

    @Override
    protected View fillView(int position, MultiMap currentElement, View convertView) {
        TextView txtName =
                ViewHolder.get(convertView, R.id.txtCategoryName);
        // Only the name is displayed; the id column serves lookups through getIdKeyName.
        ComponentUtil.setText(txtName, currentElement, NAME);

        return convertView;
    }
}
