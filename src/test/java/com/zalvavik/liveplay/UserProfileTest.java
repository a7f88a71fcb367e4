/*
 * Tests the player profile, following, and the profile editor against the local server. A block of
 * static helpers here is also used by other tests. Navigation is done by hand: next builds
 * whatever screen the previous one recorded, drawerItem clicks a drawer row by its adapter item's
 * text, and row and clickRow find list rows by text, scrolling as needed. serverGet reads server
 * state with the current session key, so it works only after a login has set one. Toast checks use
 * showedToast because a later background toast can replace the latest one.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.ClaimProfileActivity;
import com.zalvavik.liveplay.ui.UserProfileActivity;
import com.zalvavik.liveplay.ui.UserProfileEditActivity;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The user profile and follow, the profile's editing, and the rules they rest on. */
public class UserProfileTest extends AppTestBase {
	// ------------------------------------------------ helpers shared with PlayerListsTest

	/** The screen the activity started last, made and resumed. */
	static ActivityController<? extends Activity> next(Activity from) throws Exception {
		// Resolves the recorded intent's class by name so any screen type can be built, then runs
		// it through create, start and resume.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Alice logs in and opens her own profile from the drawer's widget. */
	static ActivityController<? extends Activity> alicesOwnProfile() throws Exception {
		Activity main = SessionTest.loginToMain("alice@example.com", "alice123");
		// The label is matched against the adapter item's string form, not against a visible text.
		drawerItem(main, "WIDGET");
		return next(main);
	}

	static void drawerItem(Activity main, String label) throws Exception {
		ListView menu = main.findViewById(R.id.frgMenu).findViewById(android.R.id.list);
		for (int i = 0; i < menu.getCount(); i++) {
			Object item = menu.getAdapter().getItem(i);
			// String.valueOf keeps a null item from throwing; the first item whose text contains
			// the label wins.
			if (String.valueOf(item).contains(label)) {
				// No view is passed, and the position also serves as the id.
				menu.performItemClick(null, i, i);
				return;
			}
		}
		// The test fails outright when no item matches, so a renamed item shows at once.
		throw new AssertionError("no drawer item " + label);
	}

	/** The row of the screen's list that shows the text, once the list shows it (scrolled down to it). */
	static View row(Activity a, String text) throws Exception {
		// Each poll either finds the row among the list's current children or scrolls further. It
		// returns true only when the row is found, and it keeps waiting while the list is missing.
		waitFor(() -> {
			ListView list = list(a);
			if (list == null || rowIndex(list, text) >= 0) return list != null;
			int first = list.getFirstVisiblePosition(), last = list.getLastVisiblePosition();
			// Selecting the last visible row scrolls the rows below into view; Math.max with first
			// + 1 still moves on when one row fills the screen (first 0 and last 0 select 1). Once
			// the final row is visible, nothing scrolls.
			if (last >= 0 && last < list.getCount() - 1) list.setSelection(Math.max(last, first + 1));
			return false;
		});
		// The list is looked up again because the wait keeps no value; the child returned is valid
		// only until the list scrolls or rebinds.
		return list(a).getChildAt(rowIndex(list(a), text));
	}

	/**
	 * Returns a child index among the rows laid out, not an adapter position.
	 */
	private static int rowIndex(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return i;
		return -1;
	}

	static void clickRow(Activity a, String text) throws Exception {
		View row = row(a, text);
		ListView list = list(a);
		// Turns the child index into an adapter position, so the click reports the same position
		// and id a tap would.
		int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The rows' texts, top to bottom. */
	static List<List<String>> rows(ListView list) {
		List<List<String>> out = new ArrayList<>();
		// Only rows laid out at the moment are included; rows scrolled away are missing.
		for (int i = 0; i < list.getChildCount(); i++) out.add(texts(list.getChildAt(i)));
		return out;
	}

	/** The list of a screen's content (not the drawer's). */
	static ListView list(Activity a) {
		// The search starts inside frmFragment so the drawer's list, which shares the
		// android.R.id.list id, is not found.
		return a.findViewById(R.id.frmFragment).findViewById(android.R.id.list);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** What the server holds, read with the logged-in player's session. */
	static JSONObject serverGet(String path) throws Exception {
		// The session key is joined with & when the path already has a query, otherwise with ?.
		String sep = path.contains("?") ? "&" : "?";
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost/api/" + path + sep + "session_key="
				+ AppSession.curSessionKey())).build();
		// The reply is parsed as a JSON object; an array or a reply that is not JSON throws.
		return new JSONObject(HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body());
	}

	/** Any toast shown since the test began counts: a background call's later toast may cover it. */
	static void waitForToast(String text) throws Exception {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	/** A player's profile, as the app opens it from a row (the rule tests start here). */
	static Activity profileOf(String userId) throws Exception {
		Intent intent = new Intent(App.getContext(), UserProfileActivity.class)
				.putExtras(UserProfileActivity.generateParameterBundle(userId));
		Activity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
		// An enabled follow button and filled-in points mark the profile's data as loaded.
		waitFor(() -> profile.findViewById(R.id.btnDoFollowUser).isEnabled() && !text(profile, R.id.txtUserProfilePoints).isEmpty());
		return profile;
	}

	// ------------------------------------------------ jobs

	@Test
	public void ownProfileFromTheDrawerWidgetShowsTheServersDetailsAndNoFollowButton() throws Exception {
		Activity profile = alicesOwnProfile().get();
		assertEquals(UserProfileActivity.class, profile.getClass());
		// The bio and a claim's caption arrive after the header data, so the wait covers both.
		waitFor(() -> texts(profile.getWindow().getDecorView()).containsAll(List.of("Early riser, late sleeper.", "Up early for this one!")));
		assertEquals("Alice Tan", text(profile, R.id.txtUserProfileUserName));
		assertEquals("120 points", text(profile, R.id.txtUserProfilePoints));
		assertEquals("1", text(profile, R.id.txtUserProfileActivityCount));
		assertEquals("3", text(profile, R.id.txtUserProfileFollowersCount));
		assertEquals("2", text(profile, R.id.txtUserProfileFollowingCount));
		assertEquals("1", text(profile, R.id.txtUserProfileHi5Count));
		// On the player's own profile both follow controls are gone, while the settings option
		// stays visible.
		assertEquals(View.GONE, profile.findViewById(R.id.btnDoFollowUser).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.txtUserProfileFollowedYou).getVisibility());
		assertTrue(shadowOf(profile).getOptionsMenu().findItem(R.id.option_profile_settings).isVisible());
		ImageView photo = profile.findViewById(R.id.imgUserProfileUserPhoto);
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		screenshot(profile, new File("target/profile-own.png"));
	}

	@Test
	public void profilesOpenFromAClaimAndACommentAndFollowToggles() throws Exception {
		Activity main = SessionTest.loginToMain("alice@example.com", "alice123");
		drawerItem(main, "Newsfeed");
		// Tapping the photo in a newsfeed row opens the poster's profile.
		row(main, "Met Mrs Koh from next door. She grows chillies.").findViewById(R.id.imgActivityUserPhoto).performClick();
		Activity ben = next(main).get(); // from a claim
		waitFor(() -> "Ben Lim".equals(text(ben, R.id.txtUserProfileUserName)) && ben.findViewById(R.id.btnDoFollowUser).isShown());
		// This player already follows, and is followed by, the logged-in one, as the button and
		// the followed-you label show.
		assertEquals("Unfollow", ((Button) ben.findViewById(R.id.btnDoFollowUser)).getText().toString());
		assertTrue(ben.findViewById(R.id.txtUserProfileFollowedYou).isShown());
		assertFalse(shadowOf(ben).getOptionsMenu().findItem(R.id.option_profile_settings).isVisible());

		// The main screen still lives under the profile, so its list can be clicked again.
		clickRow(main, "Up early for this one!");
		Activity claim = next(main).get();
		assertEquals(ClaimProfileActivity.class, claim.getClass());
		row(claim, "So early!").findViewById(R.id.imgCommentUserPhoto).performClick();
		Activity chloe = next(claim).get(); // from a comment
		waitFor(() -> "Chloe Ng".equals(text(chloe, R.id.txtUserProfileUserName)) && chloe.findViewById(R.id.btnDoFollowUser).isShown());
		Button follow = chloe.findViewById(R.id.btnDoFollowUser);
		assertEquals("Follow", follow.getText().toString());
		assertEquals("0", text(chloe, R.id.txtUserProfileFollowersCount));
		assertEquals("45 points", text(chloe, R.id.txtUserProfilePoints));

		// Each click disables the button until the call returns, so waiting for it to be enabled
		// marks the end of the call.
		follow.performClick();
		waitFor(() -> follow.isEnabled());
		assertEquals("Unfollow", follow.getText().toString());
		assertEquals("1", text(chloe, R.id.txtUserProfileFollowersCount));
		// The server confirms the follow and a follower count of one.
		assertTrue(serverGet("users/3.json").getBoolean("followed"));
		assertEquals(1, serverGet("users/3.json").getInt("follower_no"));
		screenshot(chloe, new File("target/profile-followed.png"));

		follow.performClick();
		waitFor(() -> follow.isEnabled());
		assertEquals("Follow", follow.getText().toString());
		assertEquals("0", text(chloe, R.id.txtUserProfileFollowersCount));
		assertFalse(serverGet("users/3.json").getBoolean("followed"));
	}

	@Test
	public void editProfileChangesTheNameAndTheDetailsOnTheServerAndTheProfile() throws Exception {
		ActivityController<? extends Activity> profileScreen = alicesOwnProfile();
		Activity profile = profileScreen.get();
		waitFor(() -> texts(profile.getWindow().getDecorView()).contains("Early riser, late sleeper."));
		assertTrue(shadowOf(profile).clickMenuItem(R.id.option_profile_settings));
		// Pausing and stopping the profile mimics the editor covering it, so the later restart and
		// resume run its refresh.
		profileScreen.pause().stop();
		Activity edit = next(profile).get();
		assertEquals(UserProfileEditActivity.class, edit.getClass());
		EditText name = edit.findViewById(R.id.etUserProfileEditUserName);
		View nameButtons = edit.findViewById(R.id.ltUserNameUpdateButtons);
		assertEquals("Alice Tan", name.getText().toString());
		assertEquals("Singapore", ((EditText) edit.findViewById(R.id.etUserProfileEditLocation)).getText().toString());
		// The name's confirm and undo buttons stay hidden until the text differs from the saved
		// name.
		assertFalse(nameButtons.isShown());

		name.setText("Alice T");
		assertTrue(nameButtons.isShown());
		// Undo puts back the saved name and hides the buttons again.
		edit.findViewById(R.id.btnUndoUpdateUserName).performClick();
		assertEquals("Alice Tan", name.getText().toString());
		assertFalse(nameButtons.isShown());

		name.setText("Alice Tay");
		edit.findViewById(R.id.btnDoChangeUpdateUserName).performClick();
		waitForToast("Updated!");
		assertEquals("Alice Tay", serverGet("users/1.json").getString("name"));

		((EditText) edit.findViewById(R.id.etUserProfileEditBio)).setText("Sunrise chaser.");
		((EditText) edit.findViewById(R.id.etUserProfileEditLocation)).setText("Kuching");
		((Spinner) edit.findViewById(R.id.spnUserProfileEditGender)).setSelection(1); // Male
		((Spinner) edit.findViewById(R.id.spnUserProfileEditAgeGroup)).setSelection(6); // age group 5
		// A spinner selection may reach its listener only after a post, so wait until the submit
		// button is enabled.
		waitFor(() -> edit.findViewById(R.id.btnUserProfileEditSubmitInfo).isEnabled());
		// Clears earlier toasts so the next wait needs a new Updated! and not the one from the
		// name change.
		ShadowToast.reset();
		edit.findViewById(R.id.btnUserProfileEditSubmitInfo).performClick();
		waitForToast("Updated!");
		JSONObject stored = serverGet("users/1.json");
		assertEquals("Sunrise chaser.", stored.getString("bio"));
		assertEquals("Kuching", stored.getString("location"));
		assertEquals("m", stored.getString("gender"));
		assertEquals(5, stored.getInt("age_group"));
		screenshot(edit, new File("target/profile-edit.png"));

		edit.findViewById(R.id.btnDoChangePhoto).performClick();
		// These two buttons only show a notice and send nothing.
		assertEquals("Photo upload feature will be available soon!", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.btnUserProfileEditSubmitPassword).performClick();
		assertEquals("Change password feature will be available soon!", ShadowToast.getTextOfLatestToast());

		// Restarting the profile makes it show the edits.
		profileScreen.restart().resume(); // back on the profile
		waitFor(() -> texts(profile.getWindow().getDecorView()).contains("Sunrise chaser."));
		assertEquals("Alice Tay", text(profile, R.id.txtUserProfileUserName));
	}

	@Test
	public void aNameThatTakesTwoLinesMovesTheListBelowTheTallerHeaderOnReturn() throws Exception {
		ActivityController<? extends Activity> profileScreen = alicesOwnProfile();
		Activity profile = profileScreen.get();
		View header = profile.findViewById(R.id.header);
		// Once layout is done, headerBuffer matches the header's height; that height becomes the
		// baseline.
		waitFor(() -> profile.findViewById(R.id.headerBuffer) != null && header.getHeight() > 0
				&& profile.findViewById(R.id.headerBuffer).getHeight() == header.getHeight());
		int before = header.getHeight();
		assertTrue(shadowOf(profile).clickMenuItem(R.id.option_profile_settings));
		// The state is saved as a device saves it when the editor covers the screen, so the return
		// follows a save.
		profileScreen.pause().stop().saveInstanceState(new Bundle()); // the editor covers it: its state is saved
		Activity edit = next(profile).get();
		((EditText) edit.findViewById(R.id.etUserProfileEditUserName)).setText("Alice Tan of the Early Risers Sunrise Club");
		edit.findViewById(R.id.btnDoChangeUpdateUserName).performClick();
		waitForToast("Updated!");
		profileScreen.restart().resume(); // back on the profile
		// The header grows and the buffer above the list follows it, so the list starts below the
		// taller header.
		waitFor(() -> header.getHeight() > before && profile.findViewById(R.id.headerBuffer).getHeight() == header.getHeight());
	}

	// ------------------------------------------------ rules

	@Test
	public void editChecksRefuseAnEmptyNameOrLocationAndAnUnsetGenderOrAgeGroup() throws Exception {
		SessionTest.loginToMain("alice@example.com", "alice123");
		Activity profile = profileOf("1");
		waitFor(() -> texts(profile.getWindow().getDecorView()).contains("Early riser, late sleeper."));
		shadowOf(profile).clickMenuItem(R.id.option_profile_settings);
		Activity edit = next(profile).get();
		EditText name = edit.findViewById(R.id.etUserProfileEditUserName);
		EditText location = edit.findViewById(R.id.etUserProfileEditLocation);
		Spinner gender = edit.findViewById(R.id.spnUserProfileEditGender);
		Spinner ageGroup = edit.findViewById(R.id.spnUserProfileEditAgeGroup);

		// Whitespace alone counts as blank: the change is refused with a toast and the field goes
		// back to the saved name.
		name.setText("  ");
		edit.findViewById(R.id.btnDoChangeUpdateUserName).performClick();
		assertEquals("Name cannot be blank.", ShadowToast.getTextOfLatestToast());
		assertEquals("Alice Tan", name.getText().toString());

		location.setText("");
		// Position 0 is the unset entry of both spinners.
		gender.setSelection(0); // "select"
		ageGroup.setSelection(0);
		waitFor(() -> edit.findViewById(R.id.btnUserProfileEditSubmitInfo).isEnabled());
		edit.findViewById(R.id.btnUserProfileEditSubmitInfo).performClick();
		// All three errors come as one toast, one per line.
		List<String> messages = List.of(ShadowToast.getTextOfLatestToast().split("\n"));
		assertEquals(3, messages.size());
		assertTrue(messages.toString(), messages.containsAll(List.of("Location cannot be blank.", "Please select a gender.", "Please select an age group.")));
		// After the refusal the fields go back to the stored values; gender position 2 and age
		// position 3 match the stored f and 2 read below.
		assertEquals("Singapore", location.getText().toString());
		waitFor(() -> gender.getSelectedItemPosition() == 2 && ageGroup.getSelectedItemPosition() == 3); // f, group 2
		// The submit button is disabled again since nothing differs from the stored values.
		assertFalse(edit.findViewById(R.id.btnUserProfileEditSubmitInfo).isEnabled());

		// The pause gives any stray request time to arrive before the server is read.
		Thread.sleep(300); // nothing went to the server
		waitFor(() -> true);
		JSONObject stored = serverGet("users/1.json");
		assertEquals("Alice Tan", stored.getString("name"));
		assertEquals("Singapore", stored.getString("location"));
		assertEquals("f", stored.getString("gender"));
		assertEquals(2, stored.getInt("age_group"));
	}

	@Test
	public void aSignedUpPlayerWithNoGenderSavesTheBioAndIsAskedForAGender() throws Exception {
		// the sign-up page's form, as the browser posts it: no gender
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost/register"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("name=Eve+Ong&email=eve%40example.com&password=eve123")).build(),
				HttpResponse.BodyHandlers.ofString());
		SessionTest.loginToMain("eve@example.com", "eve123");
		Activity profile = profileOf(AppSession.curUserId());
		shadowOf(profile).clickMenuItem(R.id.option_profile_settings);
		Activity edit = next(profile).get();
		((EditText) edit.findViewById(R.id.etUserProfileEditBio)).setText("New here.");
		waitFor(() -> edit.findViewById(R.id.btnUserProfileEditSubmitInfo).isEnabled());
		edit.findViewById(R.id.btnUserProfileEditSubmitInfo).performClick();
		// The missing gender is reported, yet the bio is still saved, and the gender spinner stays
		// on its unset entry.
		assertTrue(ShadowToast.showedToast("Please select a gender."));
		waitFor(() -> "New here.".equals(serverGet("users/" + AppSession.curUserId() + ".json").getString("bio")));
		assertEquals(0, ((Spinner) edit.findViewById(R.id.spnUserProfileEditGender)).getSelectedItemPosition());
	}

	@Test
	public void aRefusedFollowIsUndone() throws Exception {
		SessionTest.loginToMain("alice@example.com", "alice123");
		Activity chloe = profileOf("3");
		Button follow = chloe.findViewById(R.id.btnDoFollowUser);
		assertEquals("Follow", follow.getText().toString());
		// Resetting the server drops its sessions, so the next follow call is refused.
		server.reset(); // the server forgets the session: the follow is refused
		follow.performClick();
		// The button and the count change before the reply comes, and the button stays disabled
		// while the call runs.
		assertEquals("Unfollow", follow.getText().toString()); // shown at once, while the call runs
		assertEquals("1", text(chloe, R.id.txtUserProfileFollowersCount));
		assertFalse(follow.isEnabled());
		// On refusal a toast asks for a new login, and both the follow state and the count are put
		// back.
		waitForToast("Please log in again.");
		waitFor(() -> follow.isEnabled());
		assertEquals("Follow", follow.getText().toString());
		assertEquals("0", text(chloe, R.id.txtUserProfileFollowersCount));
	}
}
