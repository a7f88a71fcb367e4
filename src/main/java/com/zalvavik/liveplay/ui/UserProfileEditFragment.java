/*
 * Keeps an editable profile form in step with the loaded profile map `data` and sends only the
 * fields the user has changed. Spinners and edit texts report through weak-reference listeners to
 * the updateUserInputFrom… methods. Those methods compare each widget value with `data` and keep
 * only differing values in `userInput`, then refresh the name buttons and the form submit button.
 * On submit, verifyUserInput drops invalid entries, extractAndRemoveFromUserInputMap takes the
 * fields out of `userInput`, and an API call is started with a UserProfileUpdateHandler built on
 * this fragment. onUserProfileUpdate then merges the result into `data`, or
 * onUserProfileUpdateFail puts the fields back. Name edits are stored under USER_NAME and
 * submitted on their own, apart from the other fields.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.broadcast.events.UserProfileUpdateEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.broadcast.receivers.UserProfileUpdateEventReceiver;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.GeneralWeakReferenceContainer;
import com.zalvavik.liveplay.component.callback.UserProfileUpdateHandler;
import com.zalvavik.liveplay.component.callback.UserProfileUpdateListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.SimpleKeyValueSpinnerAdapter;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.gtbase.GTDataFragment;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;
import com.zalvavik.liveplay.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Name:    UserProfileEditFragment
 * Purpose: a Fragment sub-class that displays user extended profile (UserProfile) for a user
 */
public class UserProfileEditFragment extends GTDataFragment implements UserProfileUpdateListener {
    /**
     * USER_NAME is the `userInput` key for a pending name edit, while `data` holds the name under
     * UserProfileFragment.NAME; the code maps between the two keys when comparing, refreshing and
     * restoring.
     */
    public static final String USER_NAME = "userName", EMAIL = "email";

    /**
     * Holds only pending edits: a key is present while its widget value differs from `data`, and
     * is removed when the value matches again, is submitted or fails verification.
     */
    private MultiMap userInput = new MultiMap();
    /**
     * Built in onActivityCreated with this fragment and used as the subscriber object for both
     * subscribe and unsubscribe.
     */
    private UserProfileUpdateEventReceiver userProfileUpdateEventReceiver;

    private String validationErrorMessage;

    /**
     * Sets the profile map before the view exists, and returns this so it can be chained after
     * construction; onActivityCreated later shows whatever was set here.
     */
    public UserProfileEditFragment withData(MultiMap data) {
        this.data = data;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Listeners are attached here, before onActivityCreated fills in values, so text and
        // selections set from `data` also reach the listeners; those values are then judged
        // against `data` like any user edit.
        View view = inflater.inflate(R.layout.fragment_user_profile_edit, container, false);
        // spnUserProfileEditGender, spnUserProfileEditAgeGroup
        Spinner spnGender = (Spinner) view.findViewById(R.id.spnUserProfileEditGender);
        if (spnGender != null) {
            // Gender ids are created with Character as their type, and Character matches none of
            // the Boolean, Integer, Double or Long checks in updateUserInputFromSpinner. The
            // selected gender is therefore stored and compared as a string such as "m".
            spnGender.setAdapter(new SimpleKeyValueSpinnerAdapter(parent, C.dropdownTypes.gender, Character.class));
            spnGender.setOnItemSelectedListener(new SpinnerUserInputOnItemSelectedListener(this, spnGender,
                    UserProfileFragment.GENDER));
        }
        Spinner spnAgeGroup = (Spinner) view.findViewById(R.id.spnUserProfileEditAgeGroup);
        if (spnAgeGroup != null) {
            // Age group ids are created with Integer as their type, so a selection is compared
            // with data.getInt and stored with putInt.
            spnAgeGroup.setAdapter(new SimpleKeyValueSpinnerAdapter(parent, C.dropdownTypes.ageGroup, Integer.class));
            spnAgeGroup.setOnItemSelectedListener(new SpinnerUserInputOnItemSelectedListener(this, spnAgeGroup,
                    UserProfileFragment.AGE_GROUP));
        }
        // etUserProfileEditUserName, etUserProfileEditBio, etUserProfileEditLocation
        EditText etName = (EditText) view.findViewById(R.id.etUserProfileEditUserName);
        if (etName != null) {
            // The name watcher stores under USER_NAME but compares with `data` under NAME. This
            // keeps name edits out of getUserFormFromUserInputMap and makes them drive only the
            // name buttons.
            etName.addTextChangedListener(new EditTextUserInputWatcher(this, etName, USER_NAME, UserProfileFragment
                    .NAME));
        }
        EditText etBio = (EditText) view.findViewById(R.id.etUserProfileEditBio);
        if (etBio != null) {
            // Bio and location pass no separate data key, so the same key is used in `userInput`
            // and in `data`.
            etBio.addTextChangedListener(new EditTextUserInputWatcher(this, etBio, UserProfileFragment.BIO));
        }
        EditText etLocation = (EditText) view.findViewById(R.id.etUserProfileEditLocation);
        if (etLocation != null) {
            etLocation.addTextChangedListener(new EditTextUserInputWatcher(this, etLocation, UserProfileFragment
                    .LOCATION));
        }
        // buttons
        ComponentUtil.setOnClickListener(view, R.id.btnDoChangePhoto, this);
        ComponentUtil.setOnClickListener(view, R.id.btnUndoUpdateUserName, this);
        ComponentUtil.setOnClickListener(view, R.id.btnDoChangeUpdateUserName, this);
        ComponentUtil.setOnClickListener(view, R.id.btnUserProfileEditSubmitInfo, this);
        ComponentUtil.setOnClickListener(view, R.id.btnUserProfileEditSubmitPassword, this);
        // only show the change password part of email type of login
        if (AppSession.curSessionType() != AppSession.SessionType.EMAIL) {
            ComponentUtil.setVisibility(view, R.id.passwordCard, View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver must be created before subscribeToEvents, which passes this field to the
        // event bus.
        userProfileUpdateEventReceiver = new UserProfileUpdateEventReceiver(this);
        subscribeToEvents();
        // Runs after the view exists because each display helper does nothing while getView()
        // returns null.
        displayData(data);
    }

    @Override
    public void displayData(MultiMap data) {
        super.displayData(data);
        if (data != null) {
            // The photo and name are set apart from updateUserInfoForm, which handles only bio,
            // location, gender and age group.
            updateUserPhoto(data.getString(UserProfileFragment.PHOTO_LRG));
            updateUserName(data.getString(UserProfileFragment.NAME));
            updateUserInfoForm(data);
        }
    }

    /**
     * A null or empty URL shows the placeholder directly; otherwise the image is bound from the
     * URL with the same placeholder passed to DisplayUtil.bindUrlImage.
     */
    public void updateUserPhoto(String imageUrl) {
        View rootView = getView();
        if (rootView != null) {
            ImageView imgPhoto = (ImageView) rootView.findViewById(R.id.imgUserProfileUserPhoto);
            if (imgPhoto != null) {
                if (TextUtils.isEmpty(imageUrl)) {
                    imgPhoto.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_user_avatar));
                } else {
                    DisplayUtil.bindUrlImage(imgPhoto, imageUrl, R.drawable.placeholder_user_avatar);
                }
            }
        }
    }

    public void updateUserName(String name) {
        View rootView = getView();
        if (rootView != null) {
            // Setting this text fires the name watcher, which compares the text with data's NAME
            // and adds or clears the pending USER_NAME entry.
            ComponentUtil.setEditableText((TextView) rootView.findViewById(R.id.etUserProfileEditUserName), name);
        }
    }

    /**
     * The undo and confirm buttons for the name appear only while a name edit is pending in
     * `userInput`.
     */
    public void hideShowUserNameUpdateButtons() {
        View rootView = getView();
        if (rootView != null) {
            ComponentUtil.setVisibility(rootView, R.id.ltUserNameUpdateButtons, userInput.containsKey(USER_NAME) ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes only the keys present in the given map, so a partial map such as the one from
     * onUserProfileUpdate leaves the other widgets as they are.
     */
    public void updateUserInfoForm(MultiMap data) {
        View rootView = getView();
        if (rootView != null && data != null) {
            // bio first
            if (data.containsKey(UserProfileFragment.BIO)) {
                ComponentUtil.setEditableText((TextView) rootView.findViewById(R.id.etUserProfileEditBio), data
                        .getString(UserProfileFragment.BIO, true));
            }
            // location second
            if (data.containsKey(UserProfileFragment.LOCATION)) {
                ComponentUtil.setEditableText((TextView) rootView.findViewById(R.id.etUserProfileEditLocation), data
                        .getString(UserProfileFragment.LOCATION, true));
            }
            // gender third
            if (data.containsKey(UserProfileFragment.GENDER)) {
                String genderString = data.getString(UserProfileFragment.GENDER, true);
                // Gender is selected by its first character, for example "f" selects id 'f'; an
                // empty string leaves the spinner unchanged.
                if (genderString != null && genderString.length() > 0) {
                    ComponentUtil.setSimpleSpinnerSelectedToSelectionId((Spinner) rootView.findViewById(R.id
                            .spnUserProfileEditGender), genderString.charAt(0));
                }
            }
            // last but not least - age group
            if (data.containsKey(UserProfileFragment.AGE_GROUP)) {
                ComponentUtil.setSimpleSpinnerSelectedToSelectionId((Spinner) rootView.findViewById(R.id
                        .spnUserProfileEditAgeGroup), data.getInt(UserProfileFragment.AGE_GROUP));
            }
        }
    }

    /**
     * Enabled only if something other than the name is pending. For example, `userInput`
     * {userName:"Ann"} gives an empty form map, so the button is disabled; adding location enables
     * it.
     */
    public void enableDisableUpdateInfoButton() {
        View rootView = getView();
        if (rootView != null) {
            ComponentUtil.setEnabled(rootView, R.id.btnUserProfileEditSubmitInfo, !getUserFormFromUserInputMap()
                    .isEmpty());
        }
    }

    /**
     * Removes the keys being sent from `userInput`, so later edits are compared afresh against
     * `data`, and refreshes both button states. Returns the map it was given.
     */
    private MultiMap extractAndRemoveFromUserInputMap(MultiMap userInputToSubmit) {
        // take the properties about to be submitted out of the user input map
        for (String key : userInputToSubmit.keySet()) {
            userInput.remove(key);
        }
        hideShowUserNameUpdateButtons();
        enableDisableUpdateInfoButton();
        return userInputToSubmit;
    }

    /**
     * Removes USER_NAME from a new map built from `userInput`, so the name stays pending in
     * `userInput` itself.
     */
    private MultiMap getUserFormFromUserInputMap() {
        MultiMap userInputWithoutName = new MultiMap(userInput);
        userInputWithoutName.remove(USER_NAME);
        return userInputWithoutName;
    }

    private MultiMap getUserNameFromUserInputMap() {
        MultiMap userInputNameOnly = new MultiMap();
        // The USER_NAME key is put whether or not a name edit is pending.
        userInputNameOnly.putString(USER_NAME, userInput.getString(USER_NAME));
        return userInputNameOnly;
    }

    private void updateUserInputFromEditText(EditText view, String fieldName) {
        updateUserInputFromEditText(view, fieldName, null);
    }

    /**
     * Compares the current text with `data` under dataKeyName, or under fieldName when dataKeyName
     * is null; `data` must be set, because it is read here. For example, with data NAME "Ann",
     * typing "Anna" stores userName="Anna", and typing back to "Ann" removes it.
     */
    private void updateUserInputFromEditText(EditText view, String fieldName, String dataKeyName) {
        if (fieldName == null || view == null) {
            return;
        }
        // no change check
        String dataKey = dataKeyName == null ? fieldName : dataKeyName;
        String newValue = view.getText().toString();
        if (!newValue.equals(data.getString(dataKey))) {
            userInput.putString(fieldName, newValue, true);
        } else {
            userInput.remove(fieldName);
        }
        hideShowUserNameUpdateButtons();
        enableDisableUpdateInfoButton();
        LogUtil.log("TEST_UPDATE_MAP", userInput.toString());
    }

    private void updateUserInputFromSpinner(Spinner view, int position, String fieldName) {
        updateUserInputFromSpinner(view, position, fieldName, null);
    }

    /**
     * Picks the comparison from the runtime type of the selected id: Boolean, Integer, Double and
     * Long are compared with the matching primitive getter on `data`, and anything else is
     * compared as its string form. Spinners whose adapter is not a SimpleKeyValueSpinnerAdapter
     * are ignored.
     */
    private void updateUserInputFromSpinner(Spinner view, int position, String fieldName, String dataKeyName) {
        if (fieldName == null || view == null) {
            return;
        }
        if (dataKeyName == null) {
            dataKeyName = fieldName;
        }
        Adapter adapter = view.getAdapter();
        SimpleKeyValueSpinnerAdapter simpleAdapter = null;
        if (adapter instanceof SimpleKeyValueSpinnerAdapter) {
            simpleAdapter = (SimpleKeyValueSpinnerAdapter) adapter;
        }
        if (simpleAdapter != null) {
            // no change check
            boolean changed = false;
            Object newValue = simpleAdapter.getItemIdObj(position);
            if (newValue instanceof Boolean) {
                boolean newValueBoolean = (Boolean) newValue;
                if (newValueBoolean != data.getBoolean(dataKeyName)) {
                    userInput.putBoolean(fieldName, newValueBoolean);
                    changed = true;
                }
            } else if (newValue instanceof Integer) {
                int newValueInt = (Integer) newValue;
                // For example, with data AGE_GROUP 3, choosing id 5 stores 5, and choosing 3 again
                // leaves changed false, so the entry is removed below.
                if (newValueInt != data.getInt(dataKeyName)) {
                    userInput.putInt(fieldName, newValueInt);
                    changed = true;
                }
            } else if (newValue instanceof Double) {
                double newValueDouble = (Double) newValue;
                if (newValueDouble != data.getDouble(dataKeyName)) {
                    userInput.putDouble(fieldName, newValueDouble);
                    changed = true;
                }
            } else if (newValue instanceof Long) {
                long newValueLong = (Long) newValue;
                if (newValueLong != data.getLong(dataKeyName)) {
                    userInput.putLong(fieldName, newValueLong);
                    changed = true;
                }
            } else {
                String newValueString = newValue.toString();
                if (!newValueString.equals(data.getString(dataKeyName))) {
                    userInput.putString(fieldName, newValueString);
                    changed = true;
                }
            }
            // Removing the entry on no change is what clears a pending value when the user selects
            // the stored choice again.
            if (!changed) {
                userInput.remove(fieldName);
            }
            // Only the submit button is refreshed, because spinner fields never use USER_NAME.
            enableDisableUpdateInfoButton();
            LogUtil.log("TEST_UPDATE_MAP", userInput.toString());
        }
    }

    private void updateUserInputName(EditText view) {
        updateUserInputFromEditText(view, USER_NAME, UserProfileFragment.NAME);
    }

    /**
     * With `userName` true, only the USER_NAME entry is checked; with false, only location, gender
     * and age group are checked, and bio is never checked. Each invalid entry is removed from
     * `userInput` and its widget is reset from `data`, so the later extraction in onClick leaves
     * it out. All messages are joined with newlines into one toast.
     */
    private void verifyUserInput(boolean userName) {
        // loops through userInput and verify every values
        StringBuilder verificationErrorStrBld = new StringBuilder();
        // create new key set set to be able to access and edit userInput map simultaneously without causing
        // ConcurrentModificationException
        Set<String> keySet = new HashSet<>(userInput.keySet());
        // Iterates over the copied key set, so removing entries from `userInput` inside the loop
        // is allowed.
        for (String key : keySet) {
            // extract values
            String valueString = userInput.getString(key, true);
            // logic
            if (userName && USER_NAME.equals(key)) {
                // user name
                if (valueString == null || valueString.trim().isEmpty()) {
                    userInput.remove(key);
                    // GUI
                    if (getView() != null && data != null) {
                        ComponentUtil.setText((TextView) getView().findViewById(R.id.etUserProfileEditUserName),
                                data.getString(UserProfileFragment.NAME));
                    }
                    if (verificationErrorStrBld.length() > 0) {
                        verificationErrorStrBld.append('\n');
                    }
                    verificationErrorStrBld.append("Name cannot be blank.");
                }
            } else if (!userName && UserProfileFragment.LOCATION.equals(key)) {
                // location
                if (valueString == null || valueString.trim().isEmpty()) {
                    userInput.remove(key);
                    // GUI
                    if (getView() != null && data != null) {
                        ComponentUtil.setText((TextView) getView().findViewById(R.id.etUserProfileEditLocation),
                                data.getString(UserProfileFragment.LOCATION));
                    }
                    if (verificationErrorStrBld.length() > 0) {
                        verificationErrorStrBld.append('\n');
                    }
                    verificationErrorStrBld.append("Location cannot be blank.");
                }
            } else if (!userName && UserProfileFragment.GENDER.equals(key)) {
                // gender
                if (valueString == null || !(valueString.equals("m") || valueString.equals("f") || valueString
                        .equals("n"))) {
                    userInput.remove(key);
                    // GUI
                    // With no stored gender the spinner stays on its placeholder, the only other choice.
                    if (getView() != null && data != null && !TextUtils.isEmpty(data.getString(UserProfileFragment
                            .GENDER))) {
                        ComponentUtil.setSimpleSpinnerSelectedToSelectionId((Spinner) getView().findViewById(R.id
                                .spnUserProfileEditGender), data.getString(UserProfileFragment.GENDER).charAt(0));
                    }
                    if (verificationErrorStrBld.length() > 0) {
                        verificationErrorStrBld.append('\n');
                    }
                    verificationErrorStrBld.append("Please select a gender.");
                }
            } else if (!userName && UserProfileFragment.AGE_GROUP.equals(key)) {
                // age group
                int valueInt = userInput.getInt(key);
                if (valueString == null || valueInt < 0) {
                    userInput.remove(key);
                    // GUI
                    if (getView() != null && data != null) {
                        ComponentUtil.setSimpleSpinnerSelectedToSelectionId((Spinner) getView().findViewById(R.id
                                .spnUserProfileEditAgeGroup), data.getInt(UserProfileFragment.AGE_GROUP));
                    }
                    if (verificationErrorStrBld.length() > 0) {
                        verificationErrorStrBld.append('\n');
                    }
                    verificationErrorStrBld.append("Please select an age group.");
                }
            }
        }
        // pop up whatever error message was generated
        if (verificationErrorStrBld.length() > 0) {
            App.toastMsg(verificationErrorStrBld.toString(), Toast.LENGTH_LONG);
        }
        // Refreshed after the loop because entries may have been removed.
        hideShowUserNameUpdateButtons();
        enableDisableUpdateInfoButton();
    }

    @Override
    protected String[] getDataProjectionArray() {
        return getStringArray(R.array.projection_get_user_profile);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDoChangePhoto:
                App.toastMsg("Photo upload feature will be available soon!");
                break;
            // Writing the stored name fires the name watcher, which finds no difference and clears
            // the pending USER_NAME entry.
            case R.id.btnUndoUpdateUserName:
                // undo username change
                if (getView() != null && data != null) {
                    ComponentUtil.setText((TextView) getView().findViewById(R.id.etUserProfileEditUserName), data
                            .getString(UserProfileFragment.NAME));
                }
                break;
            case R.id.btnDoChangeUpdateUserName:
                // submit name change
                verifyUserInput(true);
                MultiMap userNameUserInput = extractAndRemoveFromUserInputMap(getUserNameFromUserInputMap());
                App.sendAnalyticsEventActionHit(R.string.analytics_key_event_user_profile_update_start);
                // The handler is given this fragment, which implements UserProfileUpdateListener,
                // plus the current `data` and the map being sent.
                new API(new UserProfileUpdateHandler(this, data, userNameUserInput, parent.getApplicationContext()),
                        UserProfileUpdateHandler.USER_PROFILE_UPDATE_RESPONSE_PROJECTION).doUpdateUser
                        (userNameUserInput);
                break;
            case R.id.btnUserProfileEditSubmitInfo:
                // Checks location, gender and age group, then sends every pending field except the
                // name.
                verifyUserInput(false);
                MultiMap userFormUserInput = extractAndRemoveFromUserInputMap(getUserFormFromUserInputMap());
                App.sendAnalyticsEventActionHit(R.string.analytics_key_event_user_profile_update_start);
                new API(new UserProfileUpdateHandler(this, data, userFormUserInput, parent.getApplicationContext()),
                        UserProfileUpdateHandler.USER_PROFILE_UPDATE_RESPONSE_PROJECTION).doUpdateUser
                        (userFormUserInput);
                break;
            case R.id.btnUserProfileEditSubmitPassword:
                App.toastMsg("Change password feature will be available soon!");
                break;
        }
    }

    /**
     * Subscribes the same receiver instance that unsubscribeFromEvents passes to the bus.
     */
    public void subscribeToEvents() {
        LocalEventBus.getInstance(parent.getApplicationContext()).subscribe(UserProfileUpdateEvent.class,
                userProfileUpdateEventReceiver);
    }

    public void unsubscribeFromEvents() {
        LocalEventBus.getInstance(parent.getApplicationContext()).unsubscribe(userProfileUpdateEventReceiver);
    }

    /**
     * Merges into `data` first, so later comparisons use the new values, then refreshes only the
     * widgets with no pending edit. For example, changes {bio:"x", name:"B"} with `userInput`
     * {userName:"C"} gives {bio:"x"}: the bio field is updated and the name field keeps "C".
     */
    @Override
    public void onUserProfileUpdate(MultiMap changes) {
        // update data to keep it all fresh and sparkly
        data.putAll(changes);
        // get remaining unedited values (user input for editable text may be the same as the data coming from server
        // but it is ok as only the changed values will appear so adding to the existing user input is correct to do)
        MultiMap uneditedChanges = new MultiMap(changes);
        for (String key : userInput.keySet()) {
            uneditedChanges.remove(key);
        }
        // The pending name sits under USER_NAME, not NAME, so the loop above cannot remove it and
        // this check is needed.
        if (userInput.containsKey(USER_NAME)) {
            // also make sure not to touch edited name
            uneditedChanges.remove(UserProfileFragment.NAME);
        }
        updateUserInfoForm(uneditedChanges);
        // display user name if updated (always filter out user name input should its exist in the user input list)
        if (uneditedChanges.containsKey(UserProfileFragment.NAME)) {
            updateUserName(uneditedChanges.getString(UserProfileFragment.NAME));
        }
        App.toastMsg("Updated!");
    }

    @Override
    public void onUserProfileUpdateFail(MultiMap oldValues, MultiMap changes, Exception e) {
        App.resolveException(GTException.wrapException(e).makeNoise());
        // put the failed changes back into the user input map
        if (changes != null) {
            if (changes.containsKey(UserProfileFragment.NAME)) {
                userInput.putString(USER_NAME, changes.getString(UserProfileFragment.NAME));
                changes.remove(UserProfileFragment.NAME);
            }
            userInput.putAll(changes);
            hideShowUserNameUpdateButtons();
            enableDisableUpdateInfoButton();
        }
    }

    /**
     * Name: SpinnerUserInputOnItemSelectedListener.class
     * Purpose: special purpose item selected listener for the spinners in this fragment to update the user input
     * map appropriately - weak reference style
     */
    private static final class SpinnerUserInputOnItemSelectedListener extends
            GeneralWeakReferenceContainer<UserProfileEditFragment> implements
            AdapterView.OnItemSelectedListener {

        /**
         * Keeps the spinner and the fragment only through weak references, so the listener does
         * not keep either of them reachable.
         */
        private WeakReference<Spinner> spinnerWR;
        private String fieldName, dataKeyName;

        public SpinnerUserInputOnItemSelectedListener(UserProfileEditFragment src, Spinner spinner, String fieldName) {
            this(src, spinner, fieldName, null);
        }

        public SpinnerUserInputOnItemSelectedListener(UserProfileEditFragment src, Spinner spinner, String fieldName,
                                                      String dataKeyName) {
            super(src);
            spinnerWR = new WeakReference<>(spinner);
            this.fieldName = fieldName;
            this.dataKeyName = dataKeyName;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Does nothing if either reference has been cleared.
            UserProfileEditFragment fragment = getReference();
            Spinner spinner = spinnerWR.get();
            if (fragment != null && spinner != null) {
                fragment.updateUserInputFromSpinner(spinner, position, fieldName, dataKeyName);
            }
        }

        /**
         * An empty selection leaves any pending value as it is.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Name: EditTextUserInputWatcher.class
     * Purpose: special purpose text watcher for the edit texts in this fragment to update the user input map
     * appropriately - weak reference style
     */
    private static final class EditTextUserInputWatcher extends GeneralWeakReferenceContainer<UserProfileEditFragment>
            implements
            TextWatcher {

        /**
         * Keeps the edit text only through a weak reference, so the watcher does not keep it
         * reachable.
         */
        private WeakReference<EditText> editTextWR;
        private String fieldName, dataKeyName;

        public EditTextUserInputWatcher(UserProfileEditFragment src, EditText editText, String fieldName) {
            this(src, editText, fieldName, null);
        }

        public EditTextUserInputWatcher(UserProfileEditFragment src, EditText editText, String fieldName, String
                dataKeyName) {
            super(src);
            editTextWR = new WeakReference<>(editText);
            this.fieldName = fieldName;
            this.dataKeyName = dataKeyName;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // don't do anything
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // don't do anything
        }

        /**
         * Reads the whole text from the EditText rather than from `s`, and does nothing if either
         * reference has been cleared.
         */
        @Override
        public void afterTextChanged(Editable s) {
            UserProfileEditFragment fragment = getReference();
            EditText editText = editTextWR.get();
            if (fragment != null && editText != null) {
                fragment.updateUserInputFromEditText(editText, fieldName, dataKeyName);
            }
        }
    }
}
