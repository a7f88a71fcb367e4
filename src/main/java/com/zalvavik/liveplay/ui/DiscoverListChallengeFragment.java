/*
 * Shows recommended challenges as a horizontal tray of cards, each with a photo, a title, a
 * details button and an accept toggle. getData runs the base fetch and, when that succeeds and a
 * list parent is attached, also requests recommended challenges for the parent's scope type and
 * id. Toggling accept sends an accept or unaccept API call and raises a
 * ChallengeAcceptStartedEvent on the local event bus. The three receivers this fragment subscribes
 * in onActivityCreated feed the started, complete and failed callbacks, which set or clear
 * processing flags on the item's MultiMap and redraw the button through drawAcceptButton. The
 * subscriptions are dropped in onDestroy, and two helpers check for and request the Facebook read
 * permissions used for discovery.
 */
package com.zalvavik.liveplay.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptFailedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptStartedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptFailedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptStartedEventReceiver;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptHandler;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ViewHolder;
import com.zalvavik.liveplay.component.view.CustomHorizontalScrollView;
import com.zalvavik.liveplay.gtbase.GTHorizontalCardListFragment;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.adapter.ChallengeAdapter;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;
import com.zalvavik.liveplay.util.ParseUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DiscoverListChallengeFragment extends GTHorizontalCardListFragment implements ChallengeAcceptListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Request code for the Facebook permission request; onActivityResult matches on it to pass the
     * result to the parent activity.
     */
    private static final int FB_PERMISSIONS_CODE = 5;
    /**
     * Read once, when the class is initialised, from the application's resources; the whole list
     * serves both as the set tested in requireFacebookPermissionsDialog and as the set asked for
     * in requestFacebookPermissions.
     */
    private static final List<String> ALL_DISCOVER_PERMISSIONS = Arrays.asList(App.getContext().getResources().getStringArray(R.array.setting_fb_discover_permissions));
    private ChallengeAcceptStartedEventReceiver challengeAcceptStartedEventReceiver;
    private ChallengeAcceptCompleteEventReceiver challengeAcceptCompleteEventReceiver;
    private ChallengeAcceptFailedEventReceiver challengeAcceptFailedEventReceiver;
    /**
     * Set once a permission request has been sent; while it is true,
     * requireFacebookPermissionsDialog returns false, so the dialog is not offered a second time.
     */
    private boolean pendingDiscoverReauhorization;
    /**
     * Card index that was active when accept was checked, or -1 before any accept; the delayed
     * runnable compares it with the current index so it only auto-scrolls if the user has not
     * moved the tray in the meantime.
     */
    private int activeItemBeforeAutoScroll = -1;

    public DiscoverListChallengeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_cardlist_discover, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both scroll buttons route to onClick, where their ids select scrollLeft or scrollRight;
        // they carry no position or id tags, so those stay -1 there.
        ComponentUtil.setOnClickListener(view, R.id.btnScrollLeft, this);
        ComponentUtil.setOnClickListener(view, R.id.btnScrollRight, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A view made again (back from the back stack) runs this again on the same fragment, so
        // the receivers subscribed the time before are dropped first.
        if (challengeAcceptStartedEventReceiver != null) {
            unsubscribeFromEvents();
        }
        // Each receiver is handed this fragment, which implements ChallengeAcceptListener, and the
        // fields must be assigned before subscribeToEvents, which passes these same instances to
        // the bus.
        challengeAcceptStartedEventReceiver = new ChallengeAcceptStartedEventReceiver(this);
        challengeAcceptCompleteEventReceiver = new ChallengeAcceptCompleteEventReceiver(this);
        challengeAcceptFailedEventReceiver = new ChallengeAcceptFailedEventReceiver(this);
        subscribeToEvents();
    }

    @Override
    public void onResume() {
        // skip the fetch on resume
        fetchNow = false;

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The bus is reached through parent's application context, so this has to run while parent
        // is still set.
        unsubscribeFromEvents();
    }

    @Override
    protected String[] getDataProjectionArray() {
        return getStringArray(R.array.projection_get_challenge_list);
    }

    @Override
    protected boolean getData() {
        // The returned value is the base fetch's result only; the recommended-challenges request
        // is sent just when that succeeded and listParent is non-null, and its outcome does not
        // change the return.
        boolean success = super.getData();
        if (success && listParent != null) {
            api.getRecommendedChallenges(listParent.getScopeType(), listParent.getScopeId());
        }
        return success;
    }

    /**
     * Returns true only for an unflagged Facebook session whose granted permissions share nothing
     * with the discover list; for example granted {A, B} against a list {C, D} gives true, while
     * granted {A, D} gives false. A null session, another session type or a pending request gives
     * false.
     */
    public boolean requireFacebookPermissionsDialog(AppSession session) {
        boolean result = false;
        if (!pendingDiscoverReauhorization && session != null && session.getType() == AppSession.SessionType.FACEBOOK) {
            Session fbSession = session.getFbSession();
            List<String> permissions = fbSession.getPermissions();
            result = Collections.disjoint(permissions, ALL_DISCOVER_PERMISSIONS);
        }
        return result;
    }

    public void requestFacebookPermissions(Session fbSession) {
        if (fbSession != null && fbSession.isOpened()) {
            // The request is built with this fragment, so its result comes back to this fragment's
            // onActivityResult under FB_PERMISSIONS_CODE.
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, ALL_DISCOVER_PERMISSIONS).setRequestCode(FB_PERMISSIONS_CODE);
            fbSession.requestNewReadPermissions(newPermissionsRequest);
            // Only set when the session is open; with a null or closed session no request is sent
            // and the flag stays false.
            pendingDiscoverReauhorization = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes other than FB_PERMISSIONS_CODE are handled by the super call alone.
        switch (requestCode) {
            case FB_PERMISSIONS_CODE:
                // forward the permission result to the parent activity
                parent.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected View inflateCardListItem(int featureWidth, LayoutInflater inflater, MultiMap data, int position) {
        // Inflated without a parent, so the layout params are set explicitly next to fix the card
        // to featureWidth wide with wrapped height.
        View itemView = inflater.inflate(R.layout.listitem_card_discover, null);
        if (itemView != null) {
            itemView.setLayoutParams(new ViewGroup.LayoutParams(featureWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView.setMinimumWidth(featureWidth);

            // One array carries the card's list position and parsed challenge id; it is set on the
            // details button, the accept layout and the checkbox, and onClick and onCheckedChanged
            // read the same keys back with getTag.
            SparseIntArray tagArray = new SparseIntArray();
            tagArray.put(R.id.key_position, position);
            tagArray.put(R.id.key_id, ParseUtil.parseInt(data.getString(ChallengeAdapter.ID)));

            ImageView imgPhoto = ViewHolder.get(itemView, R.id.imgChallengePhoto);
            if (imgPhoto != null) {
                // remove old image if still loading
                imgPhoto.setImageDrawable(null);

                String banner = data.getString(ChallengeAdapter.IMG_LRG);
                if (!TextUtils.isEmpty(banner)) {
                    DisplayUtil.bindUrlImage(imgPhoto, banner, R.drawable.placeholder_image_loading);
                    imgPhoto.setOnClickListener(this);
                }
            }

            TextView txtTitle = ViewHolder.get(itemView, R.id.txtChallengeTitle);
            ComponentUtil.setText(txtTitle, data, ChallengeAdapter.TITLE);

            ComponentUtil.setTag(ViewHolder.get(itemView, R.id.btnDiscoverViewDetails), tagArray);
            ComponentUtil.setOnClickListener(itemView, R.id.btnDiscoverViewDetails, this);

            ComponentUtil.setTag(ViewHolder.get(itemView, R.id.ltAcceptChallenge), tagArray);
            ComponentUtil.setTag(ViewHolder.get(itemView, R.id.cbAcceptChallenge), tagArray);
            // Passes the freshly inflated view and its data, so the overload does not have to look
            // either up by position.
            drawAcceptButton(position, itemView, data);
        }
        return itemView;
    }

    @Override
    public void onClick(View v) {
        // get all the information related to this view object
        // the tagged id is the online database ID of the resource
        // click events are routed when the view was generated
        // with this information all the events that happen on this list view will propogate here first
        int objectId = -1;
        int objectPos = -1;
        int id = v.getId();
        Object objectIdTag = v.getTag(R.id.key_id);
        Object objectPosTag = v.getTag(R.id.key_position);
        if (objectIdTag != null) {
            objectId = (Integer) objectIdTag;
        }
        if (objectPosTag != null) {
            objectPos = (Integer) objectPosTag;
        }
        List<MultiMap> itemList = null;
        if (data != null) {
            itemList = data.getList(getListKeyName());
        }

        // Guards the list lookup; with three items, position 3 or the default -1 gives false and
        // listItem stays null.
        boolean posInBounds = (itemList != null && objectPos >= 0 && objectPos < itemList.size());
        MultiMap listItem = null;
        if (posInBounds) {
            listItem = itemList.get(objectPos);
        }

        switch (id) {
            case R.id.btnScrollLeft:
                scrollLeft();
                break;
            case R.id.btnScrollRight:
                scrollRight();
                break;
            case R.id.btnDiscoverViewDetails:
                // Opens details only for a positive id and an item found at the tagged position;
                // the title is read with the extra true flag and the large image URL is passed
                // along.
                if (objectId > 0 && listItem != null) {
                    gotoActivity(ChallengeProfileActivity.class, ChallengeProfileActivity.generateParameterBundle(String.valueOf(objectId),
                            listItem.getString(ChallengeAdapter.TITLE, true),
                            listItem.getString(ChallengeAdapter.IMG_LRG)));
                }
                break;
            case R.id.ltAcceptChallenge:
                if (posInBounds) {
                    // Toggling the card's checkbox fires onCheckedChanged, so a tap on the
                    // surrounding layout behaves like a tap on the checkbox; drawAcceptButton
                    // removes this layout's listener while a request is processing.
                    View cardView = getCardView(objectPos);
                    if (cardView != null) {
                        CheckBox cbAcceptChallenge = ViewHolder.get(cardView, R.id.cbAcceptChallenge);
                        if (cbAcceptChallenge != null) {
                            cbAcceptChallenge.toggle();
                        }
                    }
                }
                break;
        }
    }

    private int getActiveItem() {
        int activeItem = -1;
        // Returns -1 when the card tray is not available.
        CustomHorizontalScrollView svCardTray = getCardTray();
        if (svCardTray != null) {
            activeItem = svCardTray.getActiveItem();
        }
        return activeItem;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // handle clicks on the accept button
        int id = buttonView.getId();
        switch (id) {
            case R.id.cbAcceptChallenge:
                // The tag was set in inflateCardListItem from the parsed challenge id; ids of zero
                // or below are ignored.
                int objectId = (Integer) buttonView.getTag(R.id.key_id);
                if (objectId > 0) {
                    final String objectIdStr = String.valueOf(objectId);
                    MultiMap item = getItemById(objectIdStr);
                    if (item != null) {
                        // XOR makes this act only when the new check state differs from the stored
                        // accepted flag; for example a redraw with accepted true calls
                        // setChecked(true), true ^ true is false, and no request is sent.
                        if (isChecked ^ item.getBoolean(ChallengeAdapter.ACCEPTED)) {
                            Context appContext = parent.getApplicationContext();
                            App.sendAnalyticsEventActionHit(isChecked ?
                                    R.string.analytics_key_event_challenge_accept_start :
                                    R.string.analytics_key_event_challenge_unaccept_start);

                            if (isChecked) {
                                // Accept and unaccept both use a ChallengeAcceptHandler for the
                                // same id and the application context; the unaccept handler gets
                                // an extra true argument.
                                new API(new ChallengeAcceptHandler(objectIdStr, appContext), new String[]{}).doAccept(objectIdStr);
                            } else {
                                new API(new ChallengeAcceptHandler(objectIdStr, true, appContext), new String[]{}).doUnaccept(objectIdStr);
                            }

                            // undo is the opposite of isChecked; the event reaches this fragment's
                            // own started receiver, which sets the processing flag and redraws the
                            // button.
                            LocalEventBus.getInstance(appContext).raiseEvent(new ChallengeAcceptStartedEvent(objectIdStr, !isChecked));

                            if (isChecked) {
                                // The index is recorded before the one-second delay, and the
                                // runnable posted through a Handler created here compares it with
                                // the index at run time.
                                activeItemBeforeAutoScroll = getActiveItem();
                                // wait for one second before scrolling
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // check whether the active item is the same as before the accept click
                                        if (activeItemBeforeAutoScroll == getActiveItem()) {
                                            scrollRight();
                                        }
                                    }
                                }, 1000L);
                            }
                        }
                    }

                }
                break;
        }
    }

    @Override
    public void onChallengeAcceptStarted(String challengeId, boolean undo) {
        // Position and item are looked up by challenge id; if the item is not found, nothing is
        // drawn.
        int position = getItemPositionById(challengeId);
        MultiMap listItem = getItem(position);
        if (listItem != null) {
            // undo selects which flag is set; drawAcceptButton reads both keys to choose the
            // background, text and listeners.
            listItem.putBoolean(undo ? "acceptUndoProcessing" : "acceptProcessing", true);
            drawAcceptButton(position, listItem);
        }
    }

    @Override
    public void onChallengeAccepted(String challengeId, boolean undo) {
        int position = getItemPositionById(challengeId);
        MultiMap listItem = getItem(position);
        if (listItem != null) {
            // Both processing flags are cleared and accepted becomes the inverse of undo; for
            // example a completed unaccept stores accepted as false.
            listItem.remove("acceptProcessing");
            listItem.remove("acceptUndoProcessing");
            listItem.putBoolean(ChallengeAdapter.ACCEPTED, !undo);
            drawAcceptButton(position, listItem);
        }
    }

    @Override
    public void onChallengeAcceptFailed(String challengeId, boolean undo) {
        int position = getItemPositionById(challengeId);
        MultiMap listItem = getItem(position);
        if (listItem != null) {
            // Failure clears the processing flags but leaves accepted as it was, so the redraw
            // shows the state before the click.
            listItem.remove("acceptProcessing");
            listItem.remove("acceptUndoProcessing");
            drawAcceptButton(position, listItem);
        }
    }

    protected void drawAcceptButton(int listPosition) {
        drawAcceptButton(listPosition, null, null);
    }

    protected void drawAcceptButton(int listPosition, View itemView) {
        drawAcceptButton(listPosition, itemView, null);
    }

    protected void drawAcceptButton(int listPosition, MultiMap newItemData) {
        drawAcceptButton(listPosition, null, newItemData);
    }

    /**
     * A null view is looked up from the tray by position and null data from the list.
     * acceptProcessing gives the faded background, processing text and a disabled checkbox;
     * unaccept processing keeps the background chosen by accepted with the undo text. For example,
     * accepted true with acceptUndoProcessing true gives the dark background, undo text, the
     * alternate text colour and a checked box with no listeners attached.
     */
    protected void drawAcceptButton(int listPosition, View itemView, MultiMap newItemData) {
        if (itemView == null) {
            itemView = getCardView(listPosition);
        }
        if (itemView != null) {
            if (newItemData == null) {
                newItemData = getItem(listPosition);
            }
            if (newItemData != null) {
                boolean accepted = newItemData.getBoolean(ChallengeAdapter.ACCEPTED);
                boolean acceptProcessing = newItemData.getBoolean("acceptProcessing");
                boolean unacceptProcessing = newItemData.getBoolean("acceptUndoProcessing");
                boolean processing = acceptProcessing || unacceptProcessing;
                boolean clicked = accepted || processing;
                int acceptBtnBgResId = acceptProcessing ? R.drawable.color_background_challenges_faded :
                        (accepted ? R.drawable.color_background_challenges_dark : R.drawable.btn_challenges_bg);
                int acceptBtnTextResId = acceptProcessing ? R.string.txt_challenge_btn_accept_processing :
                        (unacceptProcessing ? R.string.txt_challenge_btn_accept_undo_processing :
                                (accepted ? R.string.txt_challenge_btn_accept_done : R.string.txt_challenge_btn_accept));
                int acceptBtnTextColorResId = clicked ? R.color.default_text_alt : R.color.context_challenges;
                // While either request is processing both listeners are removed, so taps and the
                // setChecked below cannot start another request.
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = processing ? null : this;
                View.OnClickListener onClickListener = processing ? null : this;

                View ltAcceptChallenge = ViewHolder.get(itemView, R.id.ltAcceptChallenge);
                if (ltAcceptChallenge != null) {
                    ltAcceptChallenge.setBackgroundResource(acceptBtnBgResId);
                    ltAcceptChallenge.setOnClickListener(onClickListener);
                }

                TextView txtAcceptChallenge = ViewHolder.get(itemView, R.id.txtAcceptChallenge);
                if (txtAcceptChallenge != null) {
                    txtAcceptChallenge.setTextColor(getResources().getColor(acceptBtnTextColorResId));
                    txtAcceptChallenge.setText(getString(acceptBtnTextResId));
                }

                CompoundButton cbAcceptChallenge = ViewHolder.get(itemView, R.id.cbAcceptChallenge);
                if (cbAcceptChallenge != null) {
                    // The listener is assigned before setChecked, so outside processing the
                    // programmatic check does reach onCheckedChanged, where the XOR test ignores
                    // it because clicked then equals the stored accepted value.
                    cbAcceptChallenge.setOnCheckedChangeListener(onCheckedChangeListener);
                    cbAcceptChallenge.setEnabled(!acceptProcessing);
                    cbAcceptChallenge.setChecked(clicked);
                }
            }
        }
    }

    @Override
    protected String getIdKeyName() {
        return ChallengeAdapter.ID;
    }

    /**
     * Subscribe to broadcast notification events routed through the local event bus, to perform
     * actions upon these notification.
     */
    public void subscribeToEvents() {
        // The receiver instances passed here are the same ones unsubscribeFromEvents removes, so
        // the fields must not be replaced between the two calls.
        LocalEventBus localEventBus = LocalEventBus.getInstance(parent.getApplicationContext());
        localEventBus.subscribe(ChallengeAcceptStartedEvent.class, challengeAcceptStartedEventReceiver);
        localEventBus.subscribe(ChallengeAcceptCompleteEvent.class, challengeAcceptCompleteEventReceiver);
        localEventBus.subscribe(ChallengeAcceptFailedEvent.class, challengeAcceptFailedEventReceiver);
    }

    /**
     * Unsubscribes from all broadcast notification events that are subscribed previously.
     */
    public void unsubscribeFromEvents() {
        LocalEventBus localEventBus = LocalEventBus.getInstance(parent.getApplicationContext());
        localEventBus.unsubscribe(challengeAcceptStartedEventReceiver);
        localEventBus.unsubscribe(challengeAcceptCompleteEventReceiver);
        localEventBus.unsubscribe(challengeAcceptFailedEventReceiver);
    }
}
