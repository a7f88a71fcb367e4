/*
 * Binds a list of MultiMap rows to list item views: each row view is inflated from one layout
 * resource, and the subclass fills it from the row's map in fillView. Rows are found by position
 * or by the string stored under the key_id resource key. Rows can be removed at once, after a
 * delete animation, by id from a queue that processItemDeleteQueue drains, or only marked with the
 * DELETE_PROCESSING key. The nested connector passes child-view clicks and popup menu clicks,
 * together with a row position fixed when it is built, to a ListItemChildClickListener.
 */
package com.zalvavik.liveplay.gtbase;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.anim.ListItemDeleteAnimation;
import com.zalvavik.liveplay.component.callback.GeneralWeakReferenceContainer;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class GTListAdapter extends BaseAdapter {

    /**
     * Key set to true in a row map by flagDelete(…, true) and removed again by flagDelete(…,
     * false); fillView can read it to draw a pending-delete state.
     */
    public static final String DELETE_PROCESSING = "listItem.deleteProcessing";
    private static final long LIST_DELETE_ANIMATION_DURATION = 1000;
    protected Context context;
    protected List<MultiMap> items;
    protected Resources res;
    protected LayoutInflater vi;
    protected int viewResourceId;
    protected ProjectionList fields;
    /**
     * Ids waiting for deletion; processItemDeleteQueue empties it in insertion order.
     */
    protected Queue<String> itemIdsToDelete = new LinkedList <String> ();

    protected boolean animationInProgress;

    public GTListAdapter(Context context, int dataViewResourceID, List<MultiMap> list) {
        this(context, dataViewResourceID, list, null);
    }

    public GTListAdapter(Context context, int dataViewResourceID, List<MultiMap> list, String[] projection) {
        this(context, dataViewResourceID, list, projection, true);
    }

    /**
     * When itemsAsData is true the ProjectionList gets 1 as its second argument, otherwise 0; with
     * a null projection, fields stays null.
     */
    public GTListAdapter(Context context, int dataViewResourceID, List<MultiMap> list, String[] projection, boolean itemsAsData) {
        this.context = context;

        // The caller's list is kept by reference, so addItems and deleteItem change that same list
        // object.
        items = list;
        viewResourceId = dataViewResourceID;
        res = context.getResources();
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (projection != null) {
            fields = new ProjectionList(projection, itemsAsData ? 1 : 0);
        }
    }

    /**
     * A null list counts as empty, so the ListView shows no rows.
     */
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Returns null rather than throwing for a negative or too-large position or a null list.
     */
    public Object getItem(int position) {
        return items != null && position >= 0 && position < items.size()
                ? items.get(position) : null;
    }

    /**
     * Returns the long stored under key_id, or -1 when the list is null or the position is past
     * its end.
     */
    public long getItemId(int position) {
        MultiMap map = getItemMap(position);
        return items != null && position < items.size() ? map.getLong(res.getString(R.string.key_id)) : -1;
    }

    /**
     * Null when getItem gives null or a row that is not a MultiMap.
     */
    public MultiMap getItemMap(int position) {
        Object item =  getItem(position);
        return item instanceof MultiMap ? (MultiMap) item : null;
    }

    /**
     * Linear scan that compares ids as strings; with duplicate ids the first match is returned,
     * and a null id or null list gives null.
     */
    public MultiMap getItemById(String objectId) {
        if (objectId != null && items != null) {
            for (MultiMap map : items) {
                String currObjectId = map.getString(getIdKeyName());
                if (objectId.equals(currObjectId)) {
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getItemById, returning the index instead; -1 when nothing matches.
     */
    public int getItemPositionById(String objectId) {
        if (objectId != null && items != null) {
            for(int idx = 0; idx < items.size(); idx ++) {
                MultiMap map = items.get(idx);
                String currObjectId = map.getString(getIdKeyName());
                if (objectId.equals(currObjectId)) {
                    return idx;
                }
            }
        }
        return -1;
    }

    public String getIdKeyName() {
        return res.getString(R.string.key_id);
    }

    /**
     * items must not be null here; new rows go to the end and the list is redrawn.
     */
    public void addItems(List<MultiMap> newList) {
        if (newList != null) {
            items.addAll(newList);
            notifyDataSetChanged();
        }
    }

    public List<MultiMap> getItems() {
        return items;
    }

    /**
     * setupView runs only on freshly inflated views, so one-time setup belongs there, while
     * fillView runs on every call, recycled views included.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = vi.inflate(viewResourceId, null);
            v = setupView(position, v);
        }

        return fillView(position, getItemMap(position), v);
    }

    protected View setupView(int position, View v) {
        return v;
    }

    /**
     * map is null when position is out of range.
     */
    protected abstract View fillView(int position, MultiMap map, View v);

    /**
     * Out-of-range positions are ignored, so -1 from a failed lookup is a no-op.
     */
    public void deleteItem(int position) {
        if (items != null && position >=0 && position < items.size()) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    public void deleteItemById(String objectId) {
        int pos = getItemPositionById(objectId);
        if (pos >= 0) {
            deleteItem(pos);
        }
    }

    /**
     * The row is taken when the animation starts and looked up again after the 1000 ms run, so
     * rows that shift in the meantime do not change which one is deleted; a row already gone is
     * left alone. animationInProgress is true only between animation start and end.
     */
    public void deleteView(final int position, View v) {
        if (v != null) {
            final MultiMap item = getItemMap(position);
            // The animation is given the view's measured height.
            ListItemDeleteAnimation anim = new ListItemDeleteAnimation(v, v.getMeasuredHeight());
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {animationInProgress = true;}
                public void onAnimationEnd(Animation animation) {
                    // indexOf gives -1 when the row has already left the list, and deleteItem
                    // ignores that.
                    deleteItem(items != null ? items.indexOf(item) : -1);
                    animationInProgress = false;
                }
                public void onAnimationRepeat(Animation animation) {}
            });

            anim.setDuration(LIST_DELETE_ANIMATION_DURATION);
            v.startAnimation(anim);
        }
        else {
            deleteItem(position);
        }
    }

    public void flagDelete(String objectId, boolean set) {
        flagDelete(getItemById(objectId), set);
    }

    /**
     * Only a null or empty list is skipped; any other position must be inside the list.
     */
    public void flagDelete(int position, boolean set) {
        if (items != null && !items.isEmpty()) {
            MultiMap map = items.get(position);
            flagDelete(map, set);
        }
    }

    /**
     * A null map is ignored; unflagging removes the key rather than storing false, and either way
     * the list is redrawn.
     */
    public void flagDelete(MultiMap deleteMap, boolean set) {
        if (deleteMap != null) {
            if (set) {
                deleteMap.putBoolean(DELETE_PROCESSING, true);
            }
            else {
                deleteMap.remove(DELETE_PROCESSING);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Appends a copy built by MultiMap's copy constructor; position must be valid, and the list is
     * not notified here.
     */
    public void duplicateItemAtEndOfList(int position) {
        MultiMap map = items.get(position);
        items.add(new MultiMap(map));
    }

    /**
     * Each id deletes only its first matching row and notifies the list; the final notify runs
     * even when the queue was empty.
     */
    protected void processItemDeleteQueue() {
        while (!itemIdsToDelete.isEmpty()) {
            String itemId = itemIdsToDelete.poll();
            if (itemId != null) {
                deleteItemById(itemId);
            }
        }
        notifyDataSetChanged();
    }

    public static interface ListItemChildClickListener {
        public void onListItemChildViewClick(View view, long position);
        public void onListItemChildPopupMenuItemClick(MenuItem item, long position);
    }

    /**
     * Built once per row with that row's position and used as both the view click listener and the
     * popup menu listener.
     */
    public static class ListItemChildClickListenerConnector extends GeneralWeakReferenceContainer<ListItemChildClickListener>
                                                implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        /**
         * Fixed at construction, so a recycled row view needs a new connector for its new
         * position.
         */
        private long position;

        public ListItemChildClickListenerConnector(ListItemChildClickListener target, long positionParam) {
            super(target);
            position = positionParam;
        }

        @Override
        public void onClick(View view) {
            ListItemChildClickListener target = getReference();
            if (target != null) {
                target.onListItemChildViewClick(view, position);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ListItemChildClickListener target = getReference();
            // Returning false when no target is available leaves the menu click unhandled.
            if (target == null) {
                return false;
            }
            else {
                target.onListItemChildPopupMenuItemClick(item, position);
                return true;
            }
        }
    }

}
