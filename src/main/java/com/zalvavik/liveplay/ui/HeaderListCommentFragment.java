/*
 * An abstract fragment that lists the comments on an object, which subclasses name through
 * getObjectType and getObjectId, and posts new comments from a text box. Comments load for the
 * list parent's scope. The send button leads to onClick, which sends an analytics start hit for
 * claim or challenge scopes, URL-encodes the text, sends it through the API with a handler tied to
 * the finish event, clears the box, raises a CommentCompleteEvent on the local event bus and hides
 * the keyboard. Tapping a commenter's photo or date line opens their profile. The adapter
 * subscribes to events when it is created and unsubscribes in onDestroy.
 */
package com.zalvavik.liveplay.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.CommentCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.EventTrackingHandler;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTHeaderListFragment;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.ui.adapter.CommentAdapter;
import com.zalvavik.liveplay.ui.adapter.CommentHeaderListAdapter;
import com.zalvavik.liveplay.util.ComponentUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public abstract class HeaderListCommentFragment extends GTHeaderListFragment 
	implements GTListAdapter.ListItemChildClickListener {
	
	// ****************************************** Lifecycle ******************************************
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createListView(R.layout.fragment_list_comment, inflater, container);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The fragment listens for clicks on the send button, and onClick handles them.
		ComponentUtil.setOnClickListener(view.findViewById(R.id.btnSendComment), this);
	}
	
	// ****************************************** Configurations ******************************************
	@Override
	protected String[] getDataProjectionArray() {
		return getStringArray(R.array.projection_get_comment_list);
	}
	
	// ****************************************** APIConnector ******************************************
	@SuppressWarnings("unchecked")
    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> items) {
		CommentAdapter adapter;
		// The header variant is used when hasHeader is true; both adapters get the same arguments.
		if (hasHeader()) {
			adapter = new CommentHeaderListAdapter(parent, R.layout.listitem_comment, getObjectType(), getObjectId(), items, getDataProjectionArray(), this);
		} else {
			adapter = new CommentAdapter(parent, R.layout.listitem_comment, getObjectType(), getObjectId(), items, getDataProjectionArray(), this);
		}
		adapter.subscribeToEvents();
		return adapter;
    }
	
	@Override
	public void onDestroy() {
		CommentAdapter adapter = getTypedListAdapter();
		if (adapter != null) {
			adapter.unsubscribeFromEvents();
		}
		super.onDestroy();
	}
	
	// ****************************************** List Customizations ******************************************
	@Override
	protected String getDefaultEmptyText() {
		return getString(R.string.txt_empty_comments);
	}
	
	@Override
	protected String getDefaultLoadingText() {
		return getString(R.string.txt_loading_comments);
	}
	
	// ******************************************  Returning Data ******************************************
	@Override
	protected int getDefaultItemLimit() {
		return getResources().getInteger(R.integer.setting_itemlimit_comments);
	}
	
	@Override
	public boolean getData() {
		// The comment request is made only when the superclass allows the fetch and a parent
		// supplies the scope; the superclass result is returned either way.
		boolean success = super.getData();
		if (success) {
			if (listParent != null) {
				api.getCommentList(listParent.getScopeType(), listParent.getScopeId());
			}
		}
		return success;
	}
	
	// ****************************************** List click behavior ****************************************** 
	@SuppressWarnings("unused")
    @Override
	protected void onListItemSelected(View v, MultiMap item) {
		//Nothing implemented
	}
	
	// ****************************************** ChildView click behavior ******************************************
	@Override
	public void onListItemChildViewClick(View childView, long position) {
		int id = childView.getId();
		int intPos = (int)position;

		CommentAdapter listAdapter = getTypedListAdapter();

		//get info
		MultiMap listItem = listAdapter.getItemMap(intPos);

		switch (id) {
		case R.id.imgCommentUserPhoto:
		case R.id.ltCommentUserDateTime:
			String userId = listItem.getString(CommentAdapter.USER_ID);
			if (!TextUtils.isEmpty(userId)) {
				gotoActivity(UserProfileActivity.class, UserProfileActivity.generateParameterBundle(userId));
			}
			break;

		default:
			break;
		}
	}
	
	// ****************************************** Popup option Click behavior ******************************************
	@SuppressWarnings("unused")
    @Override
	public void onListItemChildPopupMenuItemClick(MenuItem menuItem, long position) {
		//Nothing implemented
	}
	
	// ****************************************** View Listeners ******************************************
	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		int id = view.getId();
		switch (id) {
		case R.id.btnSendComment:
			// Without a list parent there is no scope to post to, so the click does nothing and
			// the keyboard stays up.
			if (listParent == null) {
				//listParent is null so the following listener is ignored
			} else {
				View rootView = getView();
				if (rootView != null) {		
					//analytics first part
					int analyticsStartEventActionNameResId = 0;
					// For scopes other than claim and challenge both ids stay 0. The start hit is
					// then skipped, and 0 is passed to EventTrackingHandler.
					int analyticsFinishEventActionNameResId = 0;
					switch (listParent.getScopeType()) {
					case CLAIM:
						analyticsStartEventActionNameResId = R.string.analytics_key_event_claim_comment_start;
						analyticsFinishEventActionNameResId = R.string.analytics_key_event_claim_comment_finish;
						break;
					case CHALLENGE:
						analyticsStartEventActionNameResId = R.string.analytics_key_event_challenge_comment_start;
						analyticsFinishEventActionNameResId = R.string.analytics_key_event_challenge_comment_finish;
						break;
					default:
						break;
					}
					//start event is simply a hit
					if (analyticsStartEventActionNameResId > 0) {
						App.sendAnalyticsEventActionHit(analyticsStartEventActionNameResId);
					}
					// /analytics 
					
					EditText etComment = (EditText)rootView.findViewById(R.id.etTypeComment);
					String comment = etComment.getText().toString();
					// Text made only of whitespace counts as blank: a toast is shown, nothing is
					// sent and the text stays in the box.
					if (!comment.trim().equals("")) {
						String commentUrl = comment;
						try {
							// The encoding comes from a string resource. If it is not supported,
							// the raw text is sent.
							commentUrl = URLEncoder.encode(commentUrl, getString(R.string.setting_default_character_encoding));
						} catch (UnsupportedEncodingException e) {
							//in this case leave the comment unencoded
							e.printStackTrace();
						}
						// The scope enum name is lowercased for the request, e.g. CLAIM ->
						// "claim", in Locale.ROOT so that no device locale changes it (a Turkish one
						// gives a dotless i). The empty projection means no response fields are requested.
						new API(new EventTrackingHandler(analyticsFinishEventActionNameResId), new String[0]).doComment(listParent.getScopeType().name().toLowerCase(Locale.ROOT), listParent.getScopeId(), commentUrl);
						// The box is cleared and the event raised as soon as the request is
						// issued, without waiting for the response.
						etComment.setText("");
						
						//Raise local broadcast event for the completed comment
						raiseCommentCompleteEvent(comment);
					} else {
						App.toastMsg(getString(R.string.txt_error_blank_comment));
					}
					// The keyboard is hidden whether or not a comment was sent.
					InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
				}
			}
			break;
		default:
			break;
		}
	}
	
	
	// ****************************************** Misc Helpers ******************************************
	private void raiseCommentCompleteEvent(String comment) {
		// The event carries the text before URL encoding, and it uses the object from the subclass
		// methods, not the list parent's scope.
		CommentCompleteEvent completeEvent = new CommentCompleteEvent(getObjectType(), getObjectId(), comment);
		LocalEventBus.getInstance(getActivity().getApplicationContext()).raiseEvent(completeEvent);
	}
	
	// ****************************************** Abstract Methods ******************************************
	protected abstract APIConnector.ObjectType getObjectType();
	protected abstract String getObjectId();
}
