/*
 * Base list screen that loads rows through an API object, shows them in an adapter supplied by the
 * subclass, and switches between loading, empty and see-more states. onNewlyCreated builds the
 * DataUpdateHandler and API once per instance, then either restores saved rows or calls getData.
 * Results are handed to displayData, and handleException and handleAPIError also end in
 * displayData with an empty page. Three flags link these steps. refresh decides whether
 * displayData replaces the adapter or appends to it, hasSeeMore drives the footer button, and
 * hasFullyLoaded switches redrawView from the loading view to the list. Paging starts at page 1 in
 * resetFlags and moves forward from the see-more button; rows, scroll position, page and flags are
 * saved in the Bundle.
 */
package com.zalvavik.liveplay.gtbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.exception.APIException;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.DataUpdateHandler;
import com.zalvavik.liveplay.component.callback.GTDataUpdatable;
import com.zalvavik.liveplay.component.callback.GTListParent;
import com.zalvavik.liveplay.component.callback.SessionStateListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.exception.GTWrapperException;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.exception.NegligentParentException;
import com.zalvavik.liveplay.ui.exception.UIException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class GTListFragment extends ListFragment
    implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, GTDataUpdatable, SessionStateListener, View.OnLongClickListener
{
    protected DataUpdateHandler handler;
    protected API api;
    protected GTBaseActivity parent;

    protected GTListParent listParent;

    private SwipeRefreshLayout mSwipeLayout;
    /**
     * True once getData reported that a fetch could run; while false, onResume and session changes
     * call getData again.
     */
    protected boolean fetched = false;
    /**
     * When true, the next displayData swaps in a new empty adapter first, so its rows replace the
     * old ones instead of being appended.
     */
    private boolean refresh = true;
    private boolean hasSeeMore = true;
    /**
     * Stays false until displayData runs; while false, redrawView shows the loading view and
     * leaves the empty text blank.
     */
    private boolean hasFullyLoaded = false;
    private boolean isNewlyCreated = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createListView(R.layout.fragment_list_animated, inflater, container);
    }

    protected View createListView(int listViewResourceId, LayoutInflater inflater, ViewGroup container) {
        return createListView(listViewResourceId, inflater, container, true);
    }

    /**
     * The swipe layout is optional; without R.id.swpList in the layout there is no
     * pull-to-refresh.
     */
    protected View createListView(int listViewResourceId, LayoutInflater inflater, ViewGroup container, boolean useOptionsMenu) {
        setHasOptionsMenu(useOptionsMenu);
        View root = inflater.inflate(listViewResourceId, container, false);

        mSwipeLayout = (SwipeRefreshLayout)root.findViewById(R.id.swpList);
        if (mSwipeLayout != null) {
            mSwipeLayout.setOnRefreshListener(this);
        }

        return root;
    }

    /**
     * A host that is not a GTBaseActivity is reported, and parent keeps its earlier value;
     * listParent is set only when the host also implements GTListParent.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            parent = (GTBaseActivity) activity;
        }
        catch (ClassCastException cce) {
            App.resolveException(new UIException(getClass() + ": Error while attaching to parent", cce));
        }

        if (parent instanceof GTListParent) {
            listParent = (GTListParent) parent;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A screen hit is sent for this fragment only when the host activity has no analytics
        // screen name of its own.
        if (parent != null && TextUtils.isEmpty(parent.getAnalyticsScreenName())) {
            App.sendAnalyticsScreenNameHit(getAnalyticsScreenName());
        }

        redrawView();
        // onNewlyCreated runs once per fragment instance. isNewlyCreated is reset only in
        // onDestroy, so recreating the view keeps the existing handler, api and flags.
        if (isNewlyCreated) {
            onNewlyCreated(savedInstanceState);
        }
        isNewlyCreated = false;
    }

    /**
     * handler and api must exist before resetFlags (which sets the page on api) and before
     * getData. If the saved state cannot be restored, a fresh fetch is made instead.
     */
    protected void onNewlyCreated(Bundle savedInstanceState) {
        handler = new DataUpdateHandler(this);
        api = new API(handler, getDataProjectionArray(), useSession());

        resetFlags();
        if (savedInstanceState == null || !restoreFromSavedState(savedInstanceState)) {
            fetched = getData();
        }
    }

    public void onResume() {
        super.onResume();
        // handler is created in onNewlyCreated, which runs from onActivityCreated before onResume.
        handler.onResume();
        if (!fetched) {
            fetched = getData();
        }
    }

    public void onPause() {
        super.onPause();
        handler.onPause();
    }

    /**
     * Saved keys match those read in restoreFromSavedState; the current page is skipped while api
     * is still null.
     */
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        ListAdapter la = getListAdapter();
        if (la != null && la instanceof GTListAdapter) {
            GTListAdapter listAdapter = (GTListAdapter) la;
            MultiMap savedDataMap = prepareSavedDataMap(listAdapter);
            if (savedDataMap != null) {
                out.putSerializable("data", savedDataMap);
            }

            ListView lv = getListView();
            if (lv != null) {
                out.putInt("list.firstVisiblePosition", lv.getFirstVisiblePosition());
            }
        }
        out.putBoolean("list.fetched", fetched);
        out.putBoolean("list.hasSeeMore", hasSeeMore);
        if (api != null) {
            out.putInt("list.currentPage", api.getCurrentPage());
        }
    }

    /**
     * Subclasses may override this to save extra data; a null result leaves the "data" key out, so
     * nothing is restored and a fresh fetch is made.
     */
    protected MultiMap prepareSavedDataMap(GTListAdapter listAdapter) {
        MultiMap savedDataMap = new MultiMap();
        if (listAdapter != null) {
            savedDataMap.putList(getString(R.string.key_list), listAdapter.getItems());
        }
        savedDataMap.putBoolean(getString(R.string.key_more), hasSeeMore);
        return savedDataMap;
    }

    /**
     * Returns false when there is no list view or no saved MultiMap, which makes onNewlyCreated
     * fetch instead. The saved page is set after resetFlags has set page 1, so the restored page
     * wins.
     */
    protected boolean restoreFromSavedState(Bundle savedInstanceState) {
        boolean restoredState = false;

        ListView lv = getListView();
        if (lv == null) return false;

        Serializable savedDataMapSer = savedInstanceState.getSerializable("data");
        if (savedDataMapSer != null && savedDataMapSer instanceof MultiMap) {
            MultiMap savedDataMap = (MultiMap) savedDataMapSer;
            displayData(savedDataMap);

            if (savedInstanceState.containsKey("list.firstVisiblePosition")) {
                final int selectionIdx = savedInstanceState.getInt("list.firstVisiblePosition");
                final ListView finalLv = lv;
                // Posted so the scroll position is applied after the list has laid out the rows
                // that displayData adds, which are also posted.
                lv.post(new Runnable() {
                    public void run() {
                        finalLv.setSelection(selectionIdx);
                    }
                });
            }
            if (savedInstanceState.containsKey("list.currentPage")) {
                api.setCurrentPage(savedInstanceState.getInt("list.currentPage"));
            }
            // A missing key reads as false here.
            hasSeeMore = savedInstanceState.getBoolean("list.hasSeeMore");
            fetched = savedInstanceState.getBoolean("list.fetched");

            restoredState = true;
        }
        return restoredState;
    }

    public void onDestroy() {
        super.onDestroy();
        // The next onActivityCreated on this instance runs onNewlyCreated again and rebuilds
        // handler and api.
        isNewlyCreated = true;
    }

    protected String getDefaultEmptyText() {
        return getString(R.string.txt_empty);
    }

    protected String getDefaultLoadingText() {
        return getString(R.string.txt_loading);
    }

    protected int getDefaultItemLimit() {
        return getResources().getInteger(R.integer.setting_itemlimit_default);
    }

    /**
     * The base version only reports whether a fetch may run: true when api needs no session or the
     * user is logged in. The result is stored in fetched, so false leads to a retry later.
     */
    protected boolean getData() {
        return !api.isUseSession() || AppSession.isLoggedIn();
    }

    protected GTListAdapter getNewAdapter() {
        return getNewAdapter(new ArrayList<MultiMap>());
    }

    protected boolean useSession() {
        return true;
    }

    protected void redrawView() {
        // Blank while loading, so the empty view does not announce an empty list before data has
        // arrived.
        String emptyText = "";
        if (hasFullyLoaded) {
            hideLoadingAnimation();
            emptyText = getDefaultEmptyText();
            if (mSwipeLayout != null) {
                mSwipeLayout.setRefreshing(false);
            }
        }
        else {
            showLoadingAnimation();
        }
        showSeeMoreFooter(hasSeeMore);
        setEmptyText(emptyText);
    }

    protected void setEmptyText(String text) {
        ListView lv = getListView();
        if (lv != null) {
            TextView emptyView = (TextView) lv.getEmptyView();
            if (emptyView != null) {
                emptyView.setText(text);
            }
        }
    }

    protected void setListViewVisibility(int visibility) {
        ListView lv = getListView();
        if (lv != null) {
            lv.setVisibility(visibility);
        }
    }

    protected void setLoadingViewVisibility(int visibility) {
        View root = getView();
        if (root != null) {
            View loading = root.findViewById(R.id.prgListLoading);
            if (loading != null) {
                loading.setVisibility(visibility);
            }
        }
    }

    protected void hideLoadingAnimation() {
        setListViewVisibility(View.VISIBLE);
        setLoadingViewVisibility(View.GONE);
    }

    protected void showLoadingAnimation() {
        setListViewVisibility(View.GONE);
        setLoadingViewVisibility(View.VISIBLE);
    }

    /**
     * The footer is found by id and added only when missing, so repeated calls do not stack
     * footers; adding needs parent for its inflater.
     */
    protected void showSeeMoreFooter(boolean show) {
        ListView lv = getListView();
        if (lv != null) {
            ViewGroup rltLoadMore = (ViewGroup) lv.findViewById(R.id.rltLoadMore);
            try {
                if (show) {
                    if (rltLoadMore == null) {
                        lv.addFooterView(makeSeeMoreFooter(parent.getLayoutInflater()));
                    }

                    Button btnSeeMore = (Button) lv.findViewById(R.id.btnSeeMore);
                    if (btnSeeMore != null) {
                        btnSeeMore.setVisibility(View.VISIBLE);
                        // The button's clicks come to this fragment's onClick.
                        btnSeeMore.setOnClickListener(this);
                    }
                } else if (rltLoadMore != null) {
                    lv.removeFooterView(rltLoadMore);
                }
            }
            catch (ClassCastException cce) {
                App.resolveException(new UIException("Failed attaching/removing footer view from list"));
            }
        }
    }

    protected RelativeLayout makeSeeMoreFooter(LayoutInflater inflater) {
        // inflate load_more footer view
        RelativeLayout rlLoadMore = (RelativeLayout) inflater.inflate(R.layout.load_more, null);
        if (rlLoadMore == null) {
            return null;
        }

        TextView txtLoadingMore = (TextView) rlLoadMore.findViewById(R.id.txtLoadingMore);
        if (txtLoadingMore != null) {
            txtLoadingMore.setText(getDefaultLoadingText());
        }

        return rlLoadMore;
    }

    public void onRefresh() {
        refresh();
    }

    /**
     * Back to page 1 with refresh set, so the reply replaces the current rows.
     */
    public void refresh() {
        resetFlags();
        loadPage();
    }

    protected void loadPage() {
        loadPage(0);
    }

    /**
     * A pageNo of 0 or less keeps the current page; loadPage() passes 0 and so fetches the page
     * set by resetFlags, which is 1.
     */
    protected void loadPage(int pageNo) {
        if (pageNo > 0) {
            api.setCurrentPage(pageNo);
        }
        fetched = getData();
    }

    /**
     * Before onNewlyCreated, api is null and only the flags are reset.
     */
    protected void resetFlags() {
        fetched = false;
        if (api != null) {
            api.setCurrentPage(1);
            api.setPageLimit(getDefaultItemLimit());
        }
        refresh = true;
        hasSeeMore = true;
        hasFullyLoaded = false;
    }

    protected abstract String[] getDataProjectionArray();

    /**
     * Rows must be MultiMaps. A host implementing GTListParent handles the selection; otherwise,
     * or if it throws NegligentParentException, the subclass's onListItemSelected runs.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        MultiMap item = (MultiMap) getListAdapter().getItem(position);
        if (item != null) {
            try {
                if (listParent == null) {
                    throw new NegligentParentException();
                }
                listParent.onListItemSelected(v, item);
            }
            catch (NegligentParentException npe) {
                onListItemSelected(v, item);
            }
        }
    }

    protected abstract void onListItemSelected(View v, MultiMap item);

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSeeMore)  {
            // The button stays invisible until a later redrawView shows it again, and that happens
            // only while hasSeeMore is true.
            v.setVisibility(View.INVISIBLE);
            // incrementCurrentPage's return becomes pageNo, and any value above 0 is set as the
            // current page before getData.
            loadPage(api.incrementCurrentPage());
        }
    }

    /**
     * Example: after refresh(), refresh is true, so a new empty adapter is set and refresh becomes
     * false; with 20 new rows they are appended in a posted task and the view redrawn. A later
     * page arrives with refresh false and is appended to the same adapter. The empty check reads
     * the adapter after any swap, so an empty reply to a refresh always calls
     * onEmptyListRetrieved.
     */
    public void displayData(MultiMap data) {
        ListView lv = getListView();
        if (lv == null) return;

        if (refresh) {
            setListAdapter(getNewAdapter());
        }
        refresh = false;

        List<MultiMap> newItems = data.getList(getString(R.string.key_list));
        if (newItems == null) {
            newItems = new ArrayList<MultiMap>();
        }

        hasSeeMore = data.getBoolean(getString(R.string.key_more));
        hasFullyLoaded = true;

        ListAdapter la = getListAdapter();
        if (newItems.isEmpty() && (la == null || la.isEmpty())) {
            onEmptyListRetrieved();
        }

        if (la != null && la instanceof GTListAdapter) {
            final GTListAdapter listAdapter = (GTListAdapter) la;
            final List<MultiMap> finalNewItems = newItems;
            lv.post(new Runnable() {
                public void run() {
                    listAdapter.addItems(finalNewItems);
                    redrawView();
                }
            });
        }
        else {
            setListAdapter(getNewAdapter(newItems));
            redrawView();
        }
    }

    protected void onEmptyListRetrieved() {
        ;
    }

    protected abstract GTListAdapter getNewAdapter(List<MultiMap> items);

    /**
     * A failure is shown as an empty page with no more pages, which still ends the loading state.
     */
    public void handleException(Exception e) {
        App.resolveException(GTException.wrapException(e));
        displayData(getEmptyListMap());
    }

    public void handleAPIError(int status, String error) {
        // Status 500 is not reported to the user, but the empty page is still displayed.
        if (status != 500) {
            App.resolveException((new APIException(status + ": " + error)).showDetail());
        }
        displayData(getEmptyListMap());
    }

    @Override
    public void onSessionStateChange(AppSession.State state, Exception exception, AppSession.SessionType sessionType) {
        if (!fetched) {
            fetched = getData();
        }
    }

    private MultiMap getEmptyListMap() {
        MultiMap emptyListMap = new MultiMap();
        List<MultiMap> emptyList = new ArrayList<MultiMap>();
        emptyListMap.putList(getString(R.string.key_list), emptyList);
        emptyListMap.putBoolean(getString(R.string.key_more), false);
        return emptyListMap;
    }

    protected void gotoActivity(Class<? extends Activity> dest) {
        gotoActivity(dest, null);
    }

    protected void gotoActivity(Class<? extends Activity> dest, Bundle extras) {
        gotoActivity(dest, extras, false, 0);
    }

    protected void gotoActivity(Class<? extends Activity> dest, int requestCode) {
        gotoActivity(dest, null, true, requestCode);
    }

    /**
     * parent is the Intent's context; requestCode is used only when expectResult is true.
     */
    protected void gotoActivity(Class<? extends Activity> dest, Bundle extras, boolean expectResult, int requestCode) {
        Intent intent = new Intent(parent, dest);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (expectResult) {
            startActivityForResult(intent, requestCode);
        }
        else {
            startActivity(intent);
        }
    }

    protected String[] getStringArray(int id) {
        return getResources().getStringArray(id);
    }

    protected String getQuantityString(int id, int quantity, Object... formatArgs) {
        return getResources().getQuantityString(id, quantity, formatArgs);
    }

    /**
     * List item views here carry their position as an Integer tag.
     */
    protected boolean isListItem(Object tag) {
        return tag != null && tag instanceof Integer;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public void setHasFullyLoaded(boolean hasFullyLoaded) {
        this.hasFullyLoaded = hasFullyLoaded;
    }

    public void setHasSeeMore(boolean hasSeeMore) {
        this.hasSeeMore = hasSeeMore;
    }

    /**
     * The footer is added before the adapter is handed to the list, so it exists before the list
     * uses the adapter.
     */
    public void setListAdapter(ListAdapter la) {
        if (la != null) {
            showSeeMoreFooter(true);
        }
        super.setListAdapter(la);
    }

    @SuppressWarnings("unchecked")
    public <T extends ListAdapter> T getTypedListAdapter() {
        return (T) super.getListAdapter();
    }

    protected String getAnalyticsScreenName() {
        return null;
    }

    /**
     * Returns null, after reporting, instead of throwing when the content view is not ready;
     * callers here all check for null.
     */
    public ListView getListView() {
        ListView lv = null;
        try {
            lv = super.getListView();
        }
        catch(IllegalStateException ise) {
            App.resolveException(GTWrapperException.wrapException(ise));
        }
        return lv;
    }

    public View getViewByPosition(int pos) {
        return getViewByPosition(pos, false);
    }

    /**
     * Example: first visible position 10 with 5 children covers positions 10 to 14, so pos 12
     * returns child 2. Other positions get a newly built view from the adapter, or null when
     * onlyVisible is true.
     */
    public View getViewByPosition(int pos, boolean onlyVisible) {
        View result = null;
        ListView listView = getListView();
        if (listView != null) {
            int firstListItemPosition = listView.getFirstVisiblePosition();
            int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

            if (pos >= firstListItemPosition && pos <= lastListItemPosition) {
                int childIndex = pos - firstListItemPosition;
                result = listView.getChildAt(childIndex);
            } else if (!onlyVisible) {
                result = listView.getAdapter().getView(pos, null, listView);
            }
        }

        return result;
    }

    /**
     * The base version only removes the row from the adapter.
     */
    public void prepareItemDeleteAPICall(int position) {
        GTListAdapter listAdapter = getTypedListAdapter();
        if (listAdapter != null) {
            listAdapter.deleteItem(position);
        }
    }

}
