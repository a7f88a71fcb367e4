/*
 * Shows a run of challenges as horizontal cards that the user steps through one at a time, and
 * tracks each card's accept and claim progress. When data arrives, displayData removes unlockable
 * challenges that are not yet accepted, draws the cards, auto-accepts the first card and may jump
 * to the last card when the gatekeeper challenge was claimed before. Each scrollRight advances
 * currentPosition, auto-accepts the card it lands on and finishes the parent once it moves past
 * the last card. Claims go to ClaimChallengeService as an Intent. Progress comes back through
 * LocalEventBus receivers into the listener methods, which set or clear the "acceptProcessing" and
 * "challengeProcessing" flags on the item map and redraw the card through updateChallengeState.
 */
package com.zalvavik.liveplay.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.exception.APIException;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptFailedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptStartedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompletionFailedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompletionStartedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptFailedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptStartedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeCompletionFailedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeCompletionStartedEventReceiver;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptHandler;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptListener;
import com.zalvavik.liveplay.component.callback.ChallengeCompleteListener;
import com.zalvavik.liveplay.component.callback.DataUpdateHandler;
import com.zalvavik.liveplay.component.callback.GTDataUpdatable;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ViewHolder;
import com.zalvavik.liveplay.component.type.ChallengeType;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.gtbase.GTHorizontalCardListFragment;
import com.zalvavik.liveplay.service.ClaimChallengeService;
import com.zalvavik.liveplay.ui.adapter.ChallengeAdapter;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;
import com.zalvavik.liveplay.util.ParseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StoryboardListChallengeFragment extends GTHorizontalCardListFragment implements ChallengeAcceptListener, ChallengeCompleteListener {
	/**
	 * OPTION_ID_SELECTED is a key this fragment writes onto a challenge map in onClick and reads
	 * back in submitClaim. GATEKEEPER_CHALLENGE_ID is the item whose CLAIMED_BEFORE flag makes
	 * displayData skip to the last card.
	 */
	private static final String GATEKEEPER_CHALLENGE_ID = "242", OPTION_ID_SELECTED = "storyboard.optionIdSelected";
	/**
	 * Index of the visible card in the tray. Only the scrollLeft and scrollRight overrides change
	 * it, so other scrolling of the tray would leave it stale. Its starting value of 0 is what
	 * lets displayData run the gatekeeper skip.
	 */
	int currentPosition = 0;
	/**
	 * The six receivers each wrap this fragment and forward bus events to the listener methods
	 * below. They are created in onActivityCreated and unsubscribed in onDestroy using the same
	 * instances, so they must not be replaced in between.
	 */
	private ChallengeAcceptStartedEventReceiver challengeAcceptStartedEventReceiver;
	private ChallengeAcceptCompleteEventReceiver challengeAcceptCompleteEventReceiver;
	private ChallengeAcceptFailedEventReceiver challengeAcceptFailedEventReceiver;
	private ChallengeCompletionStartedEventReceiver challengeCompletionStartedEventReceiver;
	private ChallengeCompleteEventReceiver challengeCompleteEventReceiver;
	private ChallengeCompletionFailedEventReceiver challengeCompletionFailedEventReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_cardlist_storyboard, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The receivers must exist before subscribeToEvents runs, because it passes these fields
		// to the bus. A null receiver would be subscribed otherwise.
		super.onActivityCreated(savedInstanceState);

		//instantiate event receivers
		challengeAcceptStartedEventReceiver = new ChallengeAcceptStartedEventReceiver(this);
		challengeAcceptCompleteEventReceiver = new ChallengeAcceptCompleteEventReceiver(this);
		challengeAcceptFailedEventReceiver = new ChallengeAcceptFailedEventReceiver(this);
		challengeCompletionStartedEventReceiver = new ChallengeCompletionStartedEventReceiver(this);
		challengeCompleteEventReceiver = new ChallengeCompleteEventReceiver(this);
		challengeCompletionFailedEventReceiver = new ChallengeCompletionFailedEventReceiver(this);

		//register event receivers
		subscribeToEvents();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unsubscribes the same receiver instances registered in onActivityCreated, so no bus
		// event reaches this fragment after it is destroyed.
		unsubscribeFromEvents();
	}

	@Override
	protected String[] getDataProjectionArray() {
		// Columns requested for the challenge list. Item fields read through ChallengeAdapter keys
		// depend on these being included.
		return getStringArray(R.array.projection_get_challenge_list);
	}

	@Override
	protected boolean getData() {
		// The list request is sent only when the base class reports success and a listParent
		// supplies the scope type and id. The response is not handled in this method.
		boolean success = super.getData();
		if(success && listParent != null)
			api.getChallengeList(listParent.getScopeType(), listParent.getScopeId());
		return success;
	}

	@Override
	public void displayData(MultiMap data) {
		// Filters in place on the list held by data, so super.displayData sees the shortened list.
		// It iterates a copy so that removing from dataList does not disturb the loop. Example:
		// for items [A, B (unlockable, not accepted), C], only A and C become cards.
		List<MultiMap> dataList = data == null ? null : data.getList(getListKeyName());
		if(dataList != null && dataList.size() > 0) {
			List<MultiMap> dataListCopy = new ArrayList<>(dataList);
			for (MultiMap dataItem : dataListCopy) {
				if(dataItem != null && dataItem.getBoolean(ChallengeAdapter.UNLOCKABLE) && !dataItem.getBoolean(ChallengeAdapter.ACCEPTED))
					dataList.remove(dataItem);
			}
		}
		super.displayData(data);
		// Runs on every display, including the rebuild after unlocks arrive. acceptChallenge skips
		// cards that are already accepted, unlockable or INFO, so repeating it does not accept a
		// card twice.
		acceptChallenge(0);
		// The gatekeeper skip only runs while the tray is still on the first card. After a rebuild
		// from onChallengeComplete, currentPosition is past 0, so the jump is not repeated.
		if(currentPosition == 0) {
			//skip to the last card if the gatekeeper challenge was already claimed before
			final Runnable doGatekeeper = new Runnable() {
				@Override
				public void run() {
					MultiMap gatewayChallenge = getItemById(GATEKEEPER_CHALLENGE_ID);
					if (gatewayChallenge != null && gatewayChallenge.getBoolean(ChallengeAdapter.CLAIMED_BEFORE)) {
						List<MultiMap> challengesList = getList();
						if(challengesList != null) {
							int listSize = challengesList.size();
							// Each scrollRight increments currentPosition and auto-accepts the
							// card it reaches. Example: with 5 cards the loop calls it four times
							// and stops at 4. Because the loop stops at the last index,
							// currentPosition never equals the list size here, so scrollRight does
							// not finish the parent.
							while(currentPosition < listSize - 1)
								scrollRight();
						}
					}
				}
			};
			// Posted to the tray's queue so it runs after the current display pass returns, once
			// the freshly displayed cards exist to be scrolled.
			getCardTray().post(doGatekeeper);
		}
	}

	/**
	 * Auto-accepts one card. The request is sent only when the card is not accepted, not
	 * unlockable, not an INFO card and has an id. It sends an analytics hit, sends the accept
	 * through API with a ChallengeAcceptHandler, then raises ChallengeAcceptStartedEvent. That
	 * event reaches onChallengeAcceptStarted, which marks the card as processing.
	 */
	private void acceptChallenge(int listPosition) {
		MultiMap challenge = getItem(listPosition);
		if(challenge != null) {
			boolean accepted = challenge.getBoolean(ChallengeAdapter.ACCEPTED);
			int challengeTypeId = challenge.getInt(ChallengeAdapter.CHALLENGE_TYPE_ID);
			boolean photoOnly = challenge.getBoolean(ChallengeAdapter.PHOTO_ONLY);
			boolean unlockable = challenge.getBoolean(ChallengeAdapter.UNLOCKABLE);
			ChallengeType challengeType = ChallengeType.from(challengeTypeId, photoOnly);
			if(!accepted && !unlockable && challengeType != ChallengeType.INFO) {
				String challengeId = challenge.getString(ChallengeAdapter.ID);
				if (challengeId != null) {
					Context appContext = parent.getApplicationContext();
					App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_accept_start);
					// The empty projection array asks for no columns, because the accept result is
					// handled by ChallengeAcceptHandler rather than shown from a response.
					new API(new ChallengeAcceptHandler(challengeId, appContext), new String[0]).doAccept(challengeId);
					LocalEventBus.getInstance(appContext).raiseEvent(new ChallengeAcceptStartedEvent(challengeId));
				}
			}
		}
	}

	//sends the claim for the challenge at the given position to the claim service
	private void submitClaim(int listPosition) {
		// A null item at this position sends nothing.
		MultiMap challenge = getItem(listPosition);
		if(challenge != null) {
			//create claim challenge service intent
			Intent claimIntent = new Intent(parent, ClaimChallengeService.class);
			// The position and id let the claim be matched back to this card. Social posting is
			// turned off and feedback is muted for claims made from this fragment.
			claimIntent.putExtra("item.position", listPosition);
			claimIntent.putExtra("challengeId", challenge.getString(ChallengeAdapter.ID));
			claimIntent.putExtra("challengeTitle", challenge.getString(ChallengeAdapter.TITLE));
			claimIntent.putExtra("postFacebook", false);
			claimIntent.putExtra("postTweet", false);
			claimIntent.putExtra("muteFeedback", true);

			//check challenge type
			int challengeTypeId = challenge.getInt(ChallengeAdapter.CHALLENGE_TYPE_ID);
			boolean photoOnly = challenge.getBoolean(ChallengeAdapter.PHOTO_ONLY);
			ChallengeType challengeType = ChallengeType.from(challengeTypeId, photoOnly);
			// challengeType is non-null here. The submit-button path reaches this method only
			// after isChallengeDoable passes, which requires a non-null type, and option buttons
			// are only built for types with options.
			if(challengeType.hasOptions()) {
				String optionId = challenge.getString(OPTION_ID_SELECTED);
				// With no option chosen, the user sees a toast and the method returns before
				// startService, so no claim is sent.
				if (TextUtils.isEmpty(optionId)) {
					App.toastMsg("You have not selected an option.");
					return;
				} else {
					claimIntent.putExtra("claimOptionId", optionId);
				}
			} else {
				//text-field challenges are claimed with the answer typed on the card
				EditText inputTxt = (EditText) getCardView(listPosition).findViewById(R.id.etDoActivityText);
				// Assumes the card view for this position exists and contains etDoActivityText.
				// The typed text is sent as is, including an empty string.
				claimIntent.putExtra("claimText", inputTxt.getText().toString());
			}
			//call service to process claim request
			parent.startService(claimIntent);
		}
	}

	@Override
	protected View inflateCardListItem(int featureWidth, LayoutInflater inflater, MultiMap data, int position) {
		// INFO challenges use the flashcard layout; every other type, including an unrecognized
		// one, uses the challenge-series layout.
		int challengeTypeId = data.getInt(ChallengeAdapter.CHALLENGE_TYPE_ID);
		boolean photoOnly = data.getBoolean(ChallengeAdapter.PHOTO_ONLY);
		ChallengeType challengeType = ChallengeType.from(challengeTypeId, photoOnly);
		int layoutId = challengeType == ChallengeType.INFO ? R.layout.listitem_card_flashcard : R.layout.listitem_card_challenge_series;
		// Inflating with a null root drops the layout's own root params, which is why width and
		// height are set explicitly on the next line.
		View itemView = inflater.inflate(layoutId, null);
		if(itemView != null) {
			itemView.setLayoutParams(new ViewGroup.LayoutParams(featureWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			itemView.setMinimumWidth(featureWidth);
			drawChallengeCard(position, itemView, data);
		}
		return itemView;
	}

	/**
	 * In the drawChallengeCard and updateChallengeState overloads, a null view is looked up by
	 * position and null data is read with getItem, so callers pass only what they already hold.
	 */
	protected void drawChallengeCard(int listPosition) {
		drawChallengeCard(listPosition, null, null);
	}

	protected void drawChallengeCard(int listPosition, View itemView) {
		drawChallengeCard(listPosition, itemView, null);
	}

	protected void drawChallengeCard(int listPosition, MultiMap newItemData) {
		drawChallengeCard(listPosition, null, newItemData);
	}

	protected void drawChallengeCard(int listPosition, View itemView, MultiMap newItemData) {
		//get view, if needed
		if(itemView == null)
			itemView = getCardView(listPosition);
		if(itemView != null) {
			if(newItemData == null)
				newItemData = getItem(listPosition);
			if(newItemData != null) {
				//initialize tag array
				SparseIntArray tagArray = new SparseIntArray();
				// onClick reads R.id.key_position and R.id.key_option back from the view tags, so
				// these keys must match what is set here and on the option buttons.
				tagArray.put(R.id.key_position, listPosition);
				tagArray.put(R.id.key_id, ParseUtil.parseInt(newItemData.getString(ChallengeAdapter.ID)));
				//bind submit button
				TextView  btnSubmit = ViewHolder.get(itemView, R.id.btnDoChallengeSubmit);
				ComponentUtil.setTag(btnSubmit, tagArray);
				ComponentUtil.setOnClickListener(btnSubmit, this);
				//set challenge text to the challenge's title
				TextView txtChallenge = ViewHolder.get(itemView, R.id.txtDoChallengeText);
				ComponentUtil.setText(txtChallenge, newItemData, ChallengeAdapter.TITLE);
				//bind image
				ImageView imgChallenge = ViewHolder.get(itemView, R.id.imgDoChallengePhoto);
				if(imgChallenge != null) {
					// An empty or missing URL hides the image entirely, so the card leaves no
					// blank space for it.
					String imageUrl = newItemData.getString(ChallengeAdapter.IMG_LRG);
					boolean hasImageUrl = !TextUtils.isEmpty(imageUrl);
					ComponentUtil.setVisibility(imgChallenge, hasImageUrl ? View.VISIBLE : View.GONE);
					if (hasImageUrl)
						DisplayUtil.bindUrlImage(imgChallenge, imageUrl, R.drawable.placeholder_image_loading);
				}
				//update layout visibility based on the type of challenge
				int challengeTypeId = newItemData.getInt(ChallengeAdapter.CHALLENGE_TYPE_ID);
				boolean photoOnly = newItemData.getBoolean(ChallengeAdapter.PHOTO_ONLY);
				ChallengeType challengeType = ChallengeType.from(challengeTypeId, photoOnly);
				boolean hasOptions = challengeType.hasOptions();
				if(challengeType == ChallengeType.INFO) {
					TextView txtChallengeDesc = ViewHolder.get(itemView, R.id.txtDoChallengeFullDescription);
					// Trimmed so that a footnote made only of whitespace hides the description
					// view.
					String fullDescription = newItemData.getString(ChallengeAdapter.FOOTNOTE, true).trim();
					ComponentUtil.setVisibility(txtChallengeDesc, TextUtils.isEmpty(fullDescription) ? View.GONE : View.VISIBLE);
					ComponentUtil.setText(txtChallengeDesc, fullDescription);
					//set button text
					List<MultiMap> cardList = data.getList(getListKeyName());
					String buttonLabel = listPosition <= 0 ? "Start >>" : listPosition < cardList.size() - 1 ? "Next Question >>" : "Ok, I'm Done!";
					ComponentUtil.setText(btnSubmit, buttonLabel);
				} else if(updateChallengeState(listPosition, itemView, newItemData)) {
					// Hides a reason label that an earlier makeChallengeUndoable call on this view
					// may have shown.
					ComponentUtil.setVisibility(ViewHolder.get(itemView, R.id.txtUndoableReason), View.GONE);
					ViewGroup ltMultipleChoiceClaim = ViewHolder.get(itemView, R.id.ltMultipleChoiceClaim);
					int optionsVisibility = hasOptions ? View.VISIBLE : View.GONE;
					int textFieldVisibility = hasOptions ? View.GONE : View.VISIBLE;
					//set layout visibility
					ComponentUtil.setVisibility(ltMultipleChoiceClaim, optionsVisibility);
					ComponentUtil.setVisibility(ViewHolder.get(itemView, R.id.txtDoChallengeOptionsDesc), optionsVisibility);
					ComponentUtil.setVisibility(ViewHolder.get(itemView, R.id.ltTextFieldClaim), textFieldVisibility);
					// These lines run after updateChallengeState, so on a full redraw their
					// visibility settings win. The listener methods call updateChallengeState
					// alone, which reapplies the processing visibility.
					ComponentUtil.setVisibility(btnSubmit, textFieldVisibility);	//submit button is shown only together with the text field

					if(ltMultipleChoiceClaim != null && hasOptions) {
						//retrieve the list of options/choices and initialize buttons for each option
						List<? extends HashMap<String, Object>> options = newItemData.getList(ChallengeAdapter.CHOICE_OPTIONS);
						// A choice card with no options list reports the error and is turned into
						// a "next" card showing the given message.
						if(options == null) {
							App.resolveException(new APIException("No options defined for user to claim with."));
							makeChallengeUndoable(listPosition, itemView, newItemData, "There is an error with this question.");
						} else {
							//reset element
							ltMultipleChoiceClaim.removeAllViews();
							LayoutInflater layoutInflater = LayoutInflater.from(parent);
							for (int i = 0; i < options.size(); i++) {
								MultiMap option = MultiMap.getMultiMapFromHashMap(options.get(i));
								if (option != null) {
									//create new TextView instance based on XML button layout and add it to the multiple choice container
									layoutInflater.inflate(R.layout.button_do_challenge_option, ltMultipleChoiceClaim);
									TextView optionButton = (TextView) ltMultipleChoiceClaim.getChildAt(ltMultipleChoiceClaim.getChildCount() - 1);
									//event tag contains reference to where in the options' list this option can be found
									SparseIntArray tagArrayOption = tagArray.clone();
									tagArrayOption.put(R.id.key_option, i);
									ComponentUtil.setTag(optionButton, tagArrayOption);
									ComponentUtil.setText(optionButton, option.getString(ChallengeAdapter.CHOICE_OPTION_TITLE));
									ComponentUtil.setOnClickListener(optionButton, this);
								}
							}
						}
					} else if(!hasOptions) {
						//initialize text field hint
						EditText inputTxt = ViewHolder.get(itemView, R.id.etDoActivityText);
						if(inputTxt != null) {
							// KEY types get the answer hint, CODE types the code hint, and all
							// others the generic claim hint.
							inputTxt.setHint(challengeType == ChallengeType.KEY ? R.string.txt_claimchallenge_desc_answer : challengeType == ChallengeType.CODE ? R.string.txt_claimchallenge_desc_code : R.string.txt_claimchallenge_desc);
						}
					}
				}
			}
		}
	}

	protected boolean updateChallengeState(int listPosition, MultiMap newItemData) {
		return updateChallengeState(listPosition, null, newItemData);
	}

	/**
	 * Returns true only when the card is doable and its submit button was found and updated. INFO
	 * cards return false with their view left unchanged, and undoable cards return false after
	 * makeChallengeUndoable.
	 */
	protected boolean updateChallengeState(int listPosition, View itemView, MultiMap newItemData) {
		boolean didAction = false;
		//get view, if needed
		if(itemView == null)
			itemView = getCardView(listPosition);
		if(itemView != null) {
			if(newItemData == null)
				newItemData = getItem(listPosition);
			if(newItemData != null) {
				//update layout visibility based on the type of challenge
				int challengeTypeId = newItemData.getInt(ChallengeAdapter.CHALLENGE_TYPE_ID);
				boolean photoOnly = newItemData.getBoolean(ChallengeAdapter.PHOTO_ONLY);
				ChallengeType challengeType = ChallengeType.from(challengeTypeId, photoOnly);
				if(challengeType == ChallengeType.INFO) {
					//NO-OP: info challenges retain view state set by drawChallengeCard method
				} else if(!isChallengeDoable(newItemData)) {
					String message = null;    //no message by default
					// A null or unsupported type takes priority over the claimed flag when
					// choosing the reason text.
					if (challengeType == null || challengeType.unsupportedInStoryboardMode())
						message = "This question type is not yet available in Storyboard mode.";
					else if(newItemData.getBoolean(ChallengeAdapter.CLAIMED))
						message = "You have answered this question.";
					makeChallengeUndoable(listPosition, itemView, newItemData, message);
				} else {
					//allow user to interact further with claim UI
					Button btnSubmit = ViewHolder.get(itemView, R.id.btnDoChallengeSubmit);
					if (btnSubmit != null) {
						didAction = true;
						// These flags are set and cleared on the item map by the listener methods,
						// not by the server data.
						boolean acceptInProcess = newItemData.getBoolean("acceptProcessing");
						boolean challengeInProcess = newItemData.getBoolean("challengeProcessing");
						boolean disableButton = acceptInProcess || challengeInProcess;   //disable btnDoChallengeSubmit (while we are waiting for required responses from the server, ie: challenge accept response and challenge complete response)
						btnSubmit.setEnabled(!disableButton);

						//set submit button label text
						int textResId = acceptInProcess ? R.string.txt_challenge_btn_accept_processing : challengeInProcess ? R.string.txt_challenge_btn_do_processing : challengeType == ChallengeType.KEY ? R.string.txt_claimchallenge_submit_answer : challengeType == ChallengeType.CODE ? R.string.txt_claimchallenge_submit_code : R.string.txt_claimchallenge_submit;
						btnSubmit.setText(getString(textResId));

						// Choice cards normally submit by tapping an option and hide the button.
						// While a request is pending, the options are hidden and the disabled
						// button shows the progress label.
						if(challengeType.hasOptions()) {
							//while processing, hide the options and show the submit button with its progress label
							ComponentUtil.setVisibility(ViewHolder.get(itemView, R.id.ltMultipleChoiceClaim), disableButton ? View.GONE : View.VISIBLE);
							ComponentUtil.setVisibility(btnSubmit, disableButton ? View.VISIBLE : View.GONE);
						}
					}

				}
			}
		}
		return didAction;
	}

	/**
	 * Turns a card into a "next" card by hiding both claim layouts and showing the submit button
	 * labelled "Next Question >>". A reason is shown only for a non-empty message. Whether
	 * pressing the button scrolls depends on isChallengeDoable in onClick.
	 */
	protected void makeChallengeUndoable(int listPosition, View itemView, MultiMap newItemData, String message) {
		//get view, if needed
		if(itemView == null)
			itemView = getCardView(listPosition);
		if(itemView != null) {
			if(newItemData == null)
				newItemData = getItem(listPosition);
			if(newItemData != null) {
				//hide claim layouts, display reason label and show the next button
				ComponentUtil.setVisibility(ViewHolder.get(itemView, R.id.ltTextFieldClaim), View.GONE);
				ComponentUtil.setVisibility(ViewHolder.get(itemView, R.id.ltMultipleChoiceClaim), View.GONE);
				TextView txtUndoableReason = ViewHolder.get(itemView, R.id.txtUndoableReason);
				ComponentUtil.setVisibility(txtUndoableReason, TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
				ComponentUtil.setText(txtUndoableReason, message);
				TextView btnSubmit = ViewHolder.get(itemView, R.id.btnDoChallengeSubmit);
				ComponentUtil.setVisibility(btnSubmit, View.VISIBLE);
				ComponentUtil.setText(btnSubmit, "Next Question >>");
			}
		}
	}

	/**
	 * A null challenge counts as not doable, so a press with no position tag scrolls instead of
	 * submitting.
	 */
	private boolean isChallengeDoable(MultiMap challenge) {
		//verifies user can still make a claim on the given challenge (that it hasn't been claimed or isn't an unsupported type yet)
		boolean challengeDoable = false;
		if(challenge != null) {
			int challengeTypeId = challenge.getInt(ChallengeAdapter.CHALLENGE_TYPE_ID);
			boolean photoOnly = challenge.getBoolean(ChallengeAdapter.PHOTO_ONLY);
			ChallengeType challengeType = ChallengeType.from(challengeTypeId, photoOnly);
			challengeDoable = challengeType != null && !challengeType.unsupportedInStoryboardMode() && !challenge.getBoolean(ChallengeAdapter.CLAIMED) && challengeType != ChallengeType.INFO;
		}
		return challengeDoable;
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		Object posTag = v.getTag(R.id.key_position);
		// A view without a position tag yields -1, which is passed to getItem.
		int position = posTag != null ? (int) posTag : -1;
		MultiMap challenge = getItem(position);
		switch(id) {
			// INFO cards are never doable, so their Start, Next and Done buttons always just
			// scroll.
			case R.id.btnDoChallengeSubmit:
				//the button moves on to the next card when the challenge can no longer be done, else it sends the typed answer
				if(!isChallengeDoable(challenge))
					scrollRight();
				else
					submitClaim(position);
				break;

			case R.id.btnDoChallengeOption:
				Object optionIdxTag = v.getTag(R.id.key_option);
				// The option index comes from the option button's own tag, set in
				// drawChallengeCard. A missing tag gives -1, and the press is then ignored.
				int optionIdx = optionIdxTag != null ? (int) optionIdxTag : -1;
				if(optionIdx >= 0) {
					//to set option ID
					List<MultiMap> options = challenge.getList(ChallengeAdapter.CHOICE_OPTIONS);
					if(options != null && optionIdx < options.size()) {
						MultiMap option = options.get(optionIdx);
						if(option != null) {
							String optionId = option.getString(ChallengeAdapter.CHOICE_OPTION_ID);
							if(optionId != null) {
								// The choice is stored on the item map itself, so submitClaim
								// reads it back and the last choice stays on the item.
								challenge.putString(OPTION_ID_SELECTED, optionId);
								//claim
								submitClaim(position);
							}
						}
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void scrollLeft() {
		super.scrollLeft();
		// Called after super, with no lower bound here, so the counter keeps in step only if the
		// base scroll actually moves one card.
		currentPosition--;
	}

	@Override
	protected void scrollRight() {
		super.scrollRight();
		// The order is increment, auto-accept the new card, then decide whether to close. Example:
		// with 3 cards, pressing Next on position 2 makes currentPosition 3, which equals the
		// size, so the parent finishes.
		currentPosition++;
		acceptChallenge(currentPosition);
		if(data == null) {
			parent.finish();
			return;
		}
		List<MultiMap> dataList = data.getList(getListKeyName());
		if(dataList == null || dataList.isEmpty() || currentPosition == dataList.size()) {
			parent.finish();
		}
	}

	//region ChallengeAcceptListener implementation
	@Override
	public void onChallengeAcceptStarted(String challengeId, boolean undo) {
		//called when the accept request has been sent to the server and we are waiting to see if the response is positive
		int position = getItemPositionById(challengeId);
		MultiMap listItem = getItem(position);
		if(listItem != null) {
			// An undo on accept closes the parent immediately, but the flag below is still set on
			// the item.
			if(undo)
				parent.finish();
			// Setting the flag makes updateChallengeState disable the submit button and show the
			// accept-processing label.
			listItem.putBoolean("acceptProcessing", true);
			updateChallengeState(position, listItem);
		}
	}

	@Override
	public void onChallengeAccepted(String challengeId, boolean undo) {
		//called when the server returns acceptance confirmation
		int position = getItemPositionById(challengeId);
		MultiMap listItem = getItem(position);
		if(listItem != null) {
			if(undo)
				parent.finish();
			listItem.remove("acceptProcessing");
			// Example: undo=false marks the item accepted; undo=true marks it not accepted.
			// Clearing the flag first lets the button re-enable on redraw.
			listItem.putBoolean(ChallengeAdapter.ACCEPTED, !undo);
			updateChallengeState(position, listItem);
		}
	}

	@Override
	public void onChallengeAcceptFailed(String challengeId, boolean undo) {
		//called when the server cannot complete the accept process
		int position = getItemPositionById(challengeId);
		MultiMap listItem = getItem(position);
		if(listItem != null) {
			// Only the processing flag is cleared. ACCEPTED is left unchanged, and the accept is
			// not retried until acceptChallenge runs again from displayData or scrollRight.
			listItem.remove("acceptProcessing");
			updateChallengeState(position, listItem);
		}
	}

	@Override
	public void onChallengeCompletionStarted(String challengeId) {
		int position = getItemPositionById(challengeId);
		MultiMap listItem = getItem(position);
		if(listItem != null) {
			// Disables the submit button and shows the completion-processing label until
			// completion succeeds or fails.
			listItem.putBoolean("challengeProcessing", true);
			updateChallengeState(position, listItem);
		}
	}

	@Override
	public void onChallengeComplete(String challengeId, final String[] unlockedChallengeIds) {
		//go to next challenge
		final int position = getItemPositionById(challengeId);
		final MultiMap listItem = getItem(position);
		if(listItem != null) {
			// CLAIMED makes the card undoable on redraw, and CLAIMED_BEFORE is what the gatekeeper
			// check in displayData reads.
			listItem.putBoolean(ChallengeAdapter.CLAIMED, true);
			listItem.putBoolean(ChallengeAdapter.CLAIMED_BEFORE, true);
			//onComplete, get unlocked challenges
			if(unlockedChallengeIds != null && unlockedChallengeIds.length > 0) {
				// Completion waits until one response has come back for each of the n unlocked
				// IDs. A failed fetch reports the error and counts as a null, which is not added.
				final int numUnlocked = unlockedChallengeIds.length;
				// Shared by all the fetch callbacks. Example: with 3 ids of which one fails, the
				// list holds 3 entries including one null, the count reaches 3, the null is
				// stripped and 2 challenges are appended.
				final List<MultiMap> challengesToAdd = new ArrayList<>();
				for (String unlockedChallengeId : unlockedChallengeIds) {
					//loading data async may result in out-of-order challenge list in the recycler view :(
					new API(new DataUpdateHandler(new GTDataUpdatable() {
						@Override
						public void displayData(MultiMap data) {
							//add new challenge to temp list
							challengesToAdd.add(data);
							int numProcessed = challengesToAdd.size();
							//once we've processed all "n" total IDs in "unlockedChallengesIds" array
							if (numProcessed >= numUnlocked) {
								// Removes every null entry, not just the first.
								challengesToAdd.removeAll(Collections.singleton((MultiMap) null));
								List<MultiMap> challengesList = getList();
								if(challengesList != null) {
									//add all of the challenges here
									challengesList.addAll(challengesToAdd);
									//trigger this method on the UI thread
									parent.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											//recreate list view from main thread
											cardsLoaded = false;	//force re-initialization
											StoryboardListChallengeFragment.this.displayData(StoryboardListChallengeFragment.this.data);
											//finish this operation from main thread
											getCardTray().post(new Runnable() {
												@Override
												public void run() {
													// Posted so the advance runs after the rebuilt cards
													// are in the tray. The position captured earlier is
													// checked again, because the list has grown since.
													completeChallengeAndProceed(position, listItem);
												}
											});
										}
									});
								}
							}
						}

						@Override
						public void handleException(Exception e) {
							App.resolveException(GTException.wrapException(e));
							displayData(null);
						}

						@Override
						public void handleAPIError(int code, String error) {
							App.resolveException(new APIException(code
									+ ": " + error).showDetail());
							displayData(null);
						}
					}), getStringArray(R.array.projection_get_challenge_profile)).getChallenge(unlockedChallengeId);
				}
			} else {
				// With no unlocked ids, the card moves on at once, without a fetch or rebuild.
				completeChallengeAndProceed(position, listItem);
			}
		}
	}

	private void completeChallengeAndProceed(int position, MultiMap listItem) {
		// Guards against a position that is -1 or out of range after the list changed. When the
		// guard fails, the processing flag stays set and the tray does not move.
		if(listItem != null && position >= 0 && getList() != null && position < getList().size()) {
			listItem.remove("challengeProcessing");
			updateChallengeState(position, listItem);
			// Clearing the flag before scrolling leaves the card drawn as answered if the user
			// scrolls back to it.
			scrollRight();
		}
	}

	@Override
	public void onChallengeCompletionFailed(String challengeId) {
		int position = getItemPositionById(challengeId);
		MultiMap listItem = getItem(position);
		if(listItem != null) {
			// Clears only the processing flag, so the card is redrawn with the button enabled and
			// the claim can be sent again.
			listItem.remove("challengeProcessing");
			updateChallengeState(position, listItem);
		}
	}
	//endregion

	//region list fragment overrides
	@Override
	protected int getDefaultItemLimit() {
		return 0;
	}

	@Override
	protected String getIdKeyName() {
		return ChallengeAdapter.ID;
	}
	//endregion
	//region event bus subscription
	public void subscribeToEvents() {
		// Each event class is subscribed to its own receiver. unsubscribeFromEvents must remove
		// these same instances, so the two methods are used as a pair.
		LocalEventBus localEventBus = LocalEventBus.getInstance(parent.getApplicationContext());
		localEventBus.subscribe(ChallengeAcceptStartedEvent.class, challengeAcceptStartedEventReceiver);
		localEventBus.subscribe(ChallengeAcceptCompleteEvent.class, challengeAcceptCompleteEventReceiver);
		localEventBus.subscribe(ChallengeAcceptFailedEvent.class, challengeAcceptFailedEventReceiver);
		localEventBus.subscribe(ChallengeCompletionStartedEvent.class, challengeCompletionStartedEventReceiver);
		localEventBus.subscribe(ChallengeCompleteEvent.class, challengeCompleteEventReceiver);
		localEventBus.subscribe(ChallengeCompletionFailedEvent.class, challengeCompletionFailedEventReceiver);
	}

	public void unsubscribeFromEvents() {
		LocalEventBus localEventBus = LocalEventBus.getInstance(parent.getApplicationContext());
		localEventBus.unsubscribe(challengeAcceptStartedEventReceiver);
		localEventBus.unsubscribe(challengeAcceptCompleteEventReceiver);
		localEventBus.unsubscribe(challengeAcceptFailedEventReceiver);
		localEventBus.unsubscribe(challengeCompletionStartedEventReceiver);
		localEventBus.unsubscribe(challengeCompleteEventReceiver);
		localEventBus.unsubscribe(challengeCompletionFailedEventReceiver);
	}
	//endregion
}
