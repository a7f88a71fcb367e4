package com.zalvavik.liveplay.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.ClaimDeleteStartedEvent;
import com.zalvavik.liveplay.broadcast.events.ContentHideStartedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.ClaimDeleteHandler;
import com.zalvavik.liveplay.component.callback.ContentHideHandler;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.type.ContentHideReason;
import com.zalvavik.liveplay.ui.URLHandlerActivity;
import com.zalvavik.liveplay.ui.adapter.ActivityAdapter;
import com.zalvavik.liveplay.util.ReportUtil;
import com.zalvavik.liveplay.util.ShareUtil;

/**
 * Utilities for claims, specifically for list views
 *
 */
public class ListClaimUtil
{
	/**
	 * Get the default projection for retrieving claim data
	 * 
	 * @param res	An instance of Resources
	 * @return		The projection array
	 */
	public static String[] getDataProjectionArray(Resources res)
	{
		return res.getStringArray(R.array.projection_get_claim_list);
	}
	
	/**
	 * Get the default text to show when there are no claims
	 * 
	 * @param res	An instance of Resources
	 * @return		The text
	 */
	public static String getDefaultEmptyText(Resources res)
	{
		return res.getString(R.string.txt_empty_claim);
	}
	
	/**
	 * Get the default text to show when claims are loading
	 * 
	 * @param res	An instance of Resources
	 * @return		The text
	 */
	public static String getDefaultLoadingText(Resources res)
	{
		return res.getString(R.string.txt_loading_claims);
	}
	
	/**
	 * Get the default item hard-limit for a list of claims
	 * 
	 * @param res	An instance of Resources
	 * @return		The item limit
	 */
	public static int getDefaultItemLimit(Resources res)
	{
		// The hard item limit comes from an integer resource, so it can differ per resource
		// configuration without code changes.
		return res.getInteger(R.integer.setting_itemlimit_claims);
	}
	
	/**
	 * Get the resource ID for the layout for a claim in a list
	 * @return		The layout resource ID
	 */
	public static int getDefaultListItemLayoutResId()
	{
		return R.layout.listitem_claim;
	}
	
	/**
	 * Generates a popup menu for the given anchor View, and sets up the listeners/etc
	 * 
	 * @param context				Your context
	 * @param anchor				An anchor View that the popup will be attached to
	 * @param listener				The OnMenuItemClickListener implementation
	 * @param ownedByCurrentPlayer	A flag indicating whether the item is owned by the current player
	 * @return 						The PopupMenu that was generated
	 */
	public static PopupMenu generatePopupMenu(Context context, View anchor, PopupMenu.OnMenuItemClickListener listener, boolean ownedByCurrentPlayer)
	{
		PopupMenu popup = new PopupMenu(context, anchor);
		popup.setOnMenuItemClickListener(listener);
		Menu menu = popup.getMenu();
		popup.getMenuInflater().inflate(R.menu.popup_menu_activity, menu);
		// The player group holds the items meant only for the owner, such as delete. It is hidden
		// unless ownedByCurrentPlayer is true.
		menu.setGroupVisible(R.id.mnuGrp_menu_activity_player, ownedByCurrentPlayer);
		return popup;
	}
	
	/**
	 * Shares claimItem
	 * 
	 * @param claimItem   A MultiMap containing claim item data
	 * @param context	  The context
	 */
	public static void shareClaim(MultiMap claimItem, Context context)
	{
		// The claim ID becomes a CLAIM_PROFILE web link alongside the claim text. The chooser lets
		// the user pick the target app each time.
		context.startActivity(
				Intent.createChooser(
						ShareUtil.createShareIntent(claimItem.getString(ActivityAdapter.CLAIM_TEXT),
												    URLHandlerActivity.WebLinkType.CLAIM_PROFILE,
												    claimItem.getString(ActivityAdapter.ID)),
						context.getString(R.string.txt_sharing_activity_chooser)));
	}
	
	/**
	 * Reports claimItem
	 * 
	 * @param claimItem   A MultiMap containing claim item data
	 * @param context	  The context
	 */
	public static void reportClaim(MultiMap claimItem, Context context)
	{
		/* Make sure the claim item isn't null */
		if (claimItem != null)
		{
			// A null claimItem is ignored, so no report screen is opened.
			Resources res = context.getResources();
			
			/* Dig for challenge data */
			MultiMap challengeMap = claimItem.getMap(ActivityAdapter.CHALLENGE);
			// Without challenge data, both the parent type and the parent ID are passed as null,
			// so the report has no parent reference.
			boolean challengeDataAvailable = challengeMap != null;
			
			/* Launch report through system */
			context.startActivity(
			        ReportUtil.wrapChooser(
			        		ReportUtil.createContentReportIntent(
			        				res,
			        				ReportUtil.ContentType.CLAIM,
			        				claimItem.getString(ActivityAdapter.ID),
			        				claimItem.getString(ActivityAdapter.CLAIM_TEXT),
			        				claimItem.getString(ActivityAdapter.IMG_LRG),
			        				challengeDataAvailable ? ReportUtil.ParentType.CHALLENGE : null,
			        				challengeDataAvailable ?
			        						               challengeMap.getString(ActivityAdapter.CHALLENGE_ID) : null),
			        		res));
		}
	}
	
	
	/**
	 * Starts deleting a claim, and raises a delete-started event
	 * 
	 * @param claimId				The claim ID
	 * @param appContext			The application context
	 * @param ownedByCurrentPlayer	A flag indicating whether the claim is owned by the current player
	 */
	public static void deleteClaim(String claimId, Context appContext, boolean ownedByCurrentPlayer)
	{
		/* Attempt to delete the content */
		if (claimId != null && ownedByCurrentPlayer)
		{
			// This is reached only with a non-null ID and when the current player owns the claim.
			// Otherwise the call does nothing, with no analytics, request or event.
			App.sendAnalyticsEventActionHit(R.string.analytics_key_event_claim_delete_start);
			// ClaimDeleteHandler gets the same claim ID and context as the request, so it can deal
			// with the result for this claim.
			new API(new ClaimDeleteHandler(claimId, appContext), new String[0]).
				doDeleteClaim(claimId);
			
			// The started event is raised as soon as the request is issued, without waiting for
			// its result. Listeners can update their lists right away.
			LocalEventBus.getInstance(appContext).
				raiseEvent(new ClaimDeleteStartedEvent(claimId));
		}
	}
	
	
	/**
	 * Starts hiding a claim, raises a hide-started event and shows a confirmation toast
	 * 
	 * @param claimId				The claim ID
	 * @param hideReason			The reason for hiding
	 * @param appContext			The application context
	 */
	public static void hideClaim(String claimId, ContentHideReason hideReason, Context appContext)
	{
		/* Attempt to hide the content */
		if (claimId != null)
		{
			// The same object type goes to the handler, the request and the event, so all three
			// refer to the same kind of content.
			APIConnector.ObjectType objectType = APIConnector.ObjectType.CLAIM;
			App.sendAnalyticsEventActionHit(R.string.analytics_key_event_claim_hide_start);
			// The hide reason is sent only with the request. The handler and the started event
			// carry just the ID and the type.
			new API(new ContentHideHandler(claimId, objectType, appContext), new String[0]).
				doHideContent(objectType, claimId, hideReason);
			
			// As with deletion, the event is raised when the request is issued rather than after
			// it finishes.
			LocalEventBus.getInstance(appContext).
				raiseEvent(new ContentHideStartedEvent(claimId, objectType));
			
			// The affirmation toast appears right after the request is issued, before any result
			// comes back. A null claimId shows no toast.
			App.toastMsg(App.getContext().getString(R.string.txt_claims_hide_affirmation_message));
		}
	}
}
