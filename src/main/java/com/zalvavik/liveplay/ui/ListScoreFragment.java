/*
 * Shows a list of scores on top of GTListFragment. The base class runs the list, and this subclass
 * supplies the projection, adapter, texts and item limit from resources. It requests the scores
 * once the base getData agrees, and opens a user profile when a row that carries a user id is
 * tapped.
 */
package com.zalvavik.liveplay.ui;

import android.text.TextUtils;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.gtbase.GTListFragment;
import com.zalvavik.liveplay.ui.adapter.ScoreAdapter;

import java.util.List;

public class ListScoreFragment extends GTListFragment {

  public ListScoreFragment() {
    super();
  }

  @Override
  protected String[] getDataProjectionArray() {
    return getStringArray(R.array.projection_get_score_list);
  }

  @Override
  protected GTListAdapter getNewAdapter(List<MultiMap> dataList) {
    return new ScoreAdapter(parent, R.layout.listitem_score, dataList, getDataProjectionArray());
  }

  @Override
  protected String getDefaultEmptyText() {
    return getString(R.string.txt_empty_score);
  }

  @Override
  protected String getDefaultLoadingText() {
    return getString(R.string.txt_loading_score);
  }

  @Override
  protected int getDefaultItemLimit() {
    return getResources().getInteger(R.integer.setting_itemlimit_score);
  }

  @Override
  protected boolean getData() {
    // The score request goes out only when the base call returns true and listParent is set,
    // because the scope type and id both come from that parent.
    boolean triggerSession = super.getData();
    if (triggerSession && listParent != null) {
      api.getScoreList(listParent.getScopeType(), listParent.getScopeId());
    }
    return triggerSession;
  }

  @Override
  protected void onListItemSelected(View view, MultiMap item) {
    String targetUserId = item.getString(ScoreAdapter.USER_ID);
    // Rows whose user id is null or empty are ignored instead of opening a profile with no target.
    if (!TextUtils.isEmpty(targetUserId)) {
      gotoActivity(UserProfileActivity.class,
          UserProfileActivity.generateParameterBundle(targetUserId));
    }
  }

  @Override
  public boolean onLongClick(View v) {
    // Returning false reports long clicks as not consumed.
    return false;
  }

}
