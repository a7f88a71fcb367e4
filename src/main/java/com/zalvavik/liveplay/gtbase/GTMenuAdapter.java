/*
 * Turns a list of MultiMap entries into navigation drawer rows of five kinds. Each kind picks its
 * own layout and says whether its row is clickable and whether it can show as selected. getView
 * reuses a recycled row only when that row fits the entry's kind, and fillView then binds the
 * map's values into it. The maps hold the adapter's state: setSelected, setNotificationCount and
 * setProfileWidgetStats write into them and then call notifyDataSetChanged so the rows are bound
 * again. Only one row is selected at a time, because currentlySelectedPos remembers the last
 * selection so it can be cleared.
 */
package com.zalvavik.liveplay.gtbase;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;

import java.util.List;

public class GTMenuAdapter extends GTListAdapter {

    // Keys of the MultiMap describing each menu entry
    public static final String ACTION_BAR_TITLE = "menuAdapter.abTitle";

    public static final String TAG = "menuAdapter.tag";

    // Used for the drawer selection
    public static final String SELECTED = "menuAdapter.selected";

    // Used for MenuEntryType.ITEM, LINK and HEADER
    public static final String ITEM_NAME = "menuAdapter.itemName";

    // The MenuEntryType of the entry, ITEM when absent
    public static final String ENTRY_TYPE = "menuAdapter.entryType";

    // Used for MenuEntryType.ITEM and LINK only
    public static final String ITEM_ICON = "menuAdapter.itemIcon";

    // Used for MenuEntryType.WIDGET only
    public static final String WIDGET_PROFILE_PIC = "menuAdapter.widget.profileImage";
    public static final String WIDGET_USER_NAME = "menuAdapter.widget.userName";
    public static final String WIDGET_POINTS = "menuAdapter.widget.points";

    // Used for MenuEntryType.NOTIFICATION only
    public static final String NOTIFICATION_COUNT = "menuAdapter.notification.count";

    /**
     * Starts at 0, so the first selection clears SELECTED on the map at position 0. After that it
     * only ever holds positions whose entry type is selectable.
     */
    private int currentlySelectedPos = 0;

    public GTMenuAdapter(Context context, List<MultiMap> items) {
        super(context, R.layout.menuitem, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;

        MenuEntryType me = getEntryType(position);

        // A recycled row is kept only if it contains the root view id of this entry's kind.
        // Otherwise that kind's layout is inflated and passed to setupView before binding. ITEM
        // and LINK share both the id and the layout, so their rows are recycled for each other.
        boolean viewInvalidated = (rootView == null || rootView.findViewById(me.getIdentifierResourceId()) == null);
        if (viewInvalidated) {
            rootView = vi.inflate(me.getViewResourceId(), null);
            rootView = setupView(position, rootView);
        }

        return fillView(position, getItemMap(position), rootView);
    }

    @Override
    @SuppressWarnings("ResourceType")
    protected View fillView(int position, MultiMap currentElement, View convertView) {

        MenuEntryType me = getEntryType(currentElement);

        switch (me) {
            case ITEM:
            case LINK:
                TextView txtItemName = (TextView) convertView.findViewById(R.id.txtMenuItemName);
                if (txtItemName != null) {
                    txtItemName.setText(currentElement.getString(ITEM_NAME, true));
                    int iconResId = currentElement.getInt(ITEM_ICON);
                    // Zero or a negative value means no icon, and an icon left by a recycled row is
                    // cleared.
                    ComponentUtil.setCompoundDrawableRelativeWithIntrinsicBounds(
                            txtItemName, iconResId > 0 ? iconResId : 0, 0, 0, 0);
                }
                break;
            case HEADER:
                String headerStr = currentElement.getString(ITEM_NAME, true);
                ComponentUtil.setText((TextView) convertView.findViewById(R.id.txtMenuHeaderName), headerStr);

                // The separator is made visible again first because the row may come from a header
                // whose name was empty. An empty name hides the line, and INVISIBLE still keeps
                // its space in the layout.
                View separator = convertView.findViewById(R.id.menuSeparator);
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                    if (headerStr.equals("")) {
                        separator.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case WIDGET:

                ComponentUtil.setText((TextView) convertView.findViewById(R.id.txtMenuWidgetUserName),
                        currentElement.getString(WIDGET_USER_NAME, true));

                // The count is both the plural selector and the format argument. In English, for
                // example, 1 picks the singular form and 5 the plural form, and each shows the
                // number itself.
                int points = currentElement.getInt(WIDGET_POINTS);
                ComponentUtil.setText((TextView) convertView.findViewById(R.id.txtMenuWidgetPoints),
                        res.getQuantityString(R.plurals.txt_points, points, points));

                ImageView imgProfile = (ImageView)
                        convertView.findViewById(R.id.imgMenuWidgetUserPhoto);

                if (imgProfile != null) {
                    // A null or empty URL shows the placeholder directly. Otherwise the image is
                    // loaded from the URL, with the same placeholder passed to bindUrlImage.
                    String profilePic = currentElement.getString(WIDGET_PROFILE_PIC);
                    if (!TextUtils.isEmpty(profilePic)) {
                        DisplayUtil.bindUrlImage(imgProfile,
                                currentElement.getString(WIDGET_PROFILE_PIC),
                                R.drawable.placeholder_user_avatar);
                    } else {
                        imgProfile.setImageDrawable(res.getDrawable(R.drawable.placeholder_user_avatar));
                    }
                }

                break;
            case NOTIFICATION:

                View ltCount = convertView.findViewById(R.id.ltMenuNotificationCount);
                int count = currentElement.getInt(NOTIFICATION_COUNT);
                // INVISIBLE hides the badge but keeps its space, so the row does not reflow when
                // the count drops to 0. The text is still set while the badge is hidden.
                ltCount.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);

                ComponentUtil.setText((TextView) convertView.findViewById(R.id.txtMenuNotificationsCount), String.valueOf(count));
                break;
        }


        // Non-selectable types (HEADER, LINK, WIDGET) are never shown selected. A LINK row can be
        // drawn in a recycled ITEM view, so the background is cleared for them as well.
        if (me.isSelectable()) {
            boolean selected = currentElement.getBoolean(SELECTED);
            if (selected) {
                convertView.setBackgroundResource(R.color.navdrawer_selected_colour);
            } else {
                convertView.setBackgroundResource(android.R.color.transparent);
            }
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
        }

        return convertView;
    }


    @Override
    public boolean isEnabled(int position) {
        // HEADER is the only kind that is not clickable, so ListView treats header rows as
        // disabled and never delivers clicks for them. LINK and WIDGET rows stay clickable even
        // though they cannot be selected.
        MenuEntryType me = getEntryType(position);
        return me.isClickable();
    }

    protected MenuEntryType getEntryType(int position) {
        MultiMap mm = items.get(position);
        // A null map at this position is treated as ITEM rather than being passed to the static
        // lookup.
        return mm == null ? MenuEntryType.ITEM : getEntryType(mm);
    }

    public static MenuEntryType getEntryType(MultiMap mm) {
        // Entries without ENTRY_TYPE default to ITEM.
        MenuEntryType me = (MenuEntryType) mm.get(ENTRY_TYPE);
        if (me == null) {
            me = MenuEntryType.ITEM;
        }
        return me;
    }

    public void setNotificationCount(int count, int position) {
        // The count is kept in the entry's map, so it survives row recycling. notifyDataSetChanged
        // runs even when there is no map at the position.
        MultiMap notificationItem = getItemMap(position);
        if (notificationItem != null) {
            notificationItem.putInt(NOTIFICATION_COUNT, count);
        }
        notifyDataSetChanged();
    }

    public void setProfileWidgetStats(MultiMap stats, int position) {
        MultiMap widgetItem = getItemMap(position);
        if (widgetItem != null) {
            // fillView reads only WIDGET_USER_NAME, WIDGET_POINTS and WIDGET_PROFILE_PIC for a
            // widget row.
            widgetItem.putAll(stats);
        }
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        setSelected(position, true);
    }

    // has the option of controlled unsetting to prevent multiple selection
    public void setSelected(int position, boolean selected) {
        // When selecting, the previous position is first cleared through this same method with
        // false, which does not recurse further, and then the new position is recorded. Example:
        // with row 1 selected, setSelected(3, true) clears SELECTED on 1, sets
        // currentlySelectedPos to 3 and marks 3. A non-selectable position changes nothing except
        // for the redraw, so the old selection stays.
        MultiMap mm = items.get(position);
        MenuEntryType me = getEntryType(mm);
        if (me.isSelectable()) {
            if (selected) {
                setSelected(currentlySelectedPos, false);
                currentlySelectedPos = position;
            }
            mm.putBoolean(SELECTED, selected);
        }
        notifyDataSetChanged();
    }

    public int getCurrentlySelectedPos() {
        return currentlySelectedPos;
    }

    /**
     * Each kind pairs the root view id used to recognise a recycled row with the layout inflated
     * for it. The shorter constructors default to selectable and clickable. ITEM and NOTIFICATION
     * are both, LINK and WIDGET are clickable only, and HEADER is neither.
     */
    public enum MenuEntryType {
        ITEM(R.id.ltVanillaMenuItem, R.layout.menuitem),
        HEADER(R.id.ltHeaderMenuItem, R.layout.menuitem_header, false, false),
        LINK(R.id.ltVanillaMenuItem, R.layout.menuitem, false),
        NOTIFICATION(R.id.ltNotificationMenuItem, R.layout.menuitem_notification),
        WIDGET(R.id.ltWidgetMenuItem, R.layout.menuitem_widget, false);

        private boolean selectable = true;
        private boolean clickable = true;
        private int identifierResourceId;
        private int viewResourceId;

        private MenuEntryType(int identifierResourceId, int viewResourceId) {
            this(identifierResourceId, viewResourceId, true);
        }

        private MenuEntryType(int identifierResourceId, int viewResourceId, boolean selectable) {
            this(identifierResourceId, viewResourceId, selectable, true);
        }

        private MenuEntryType(int identifierResourceId, int viewResourceId, boolean selectable, boolean clickable) {
            this.selectable = selectable;
            this.clickable = clickable;
            this.identifierResourceId = identifierResourceId;
            this.viewResourceId = viewResourceId;
        }

        public boolean isClickable() {
            return clickable;
        }

        public boolean isSelectable() {
            return selectable;
        }

        public int getIdentifierResourceId() {
            return identifierResourceId;
        }

        public int getViewResourceId() {
            return viewResourceId;
        }
    }
}
