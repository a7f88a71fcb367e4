/*
 * Checks three things the claim upload depends on: the weighted progress of a claim, the order
 * kept by the serial executor, and the service's upload of a full claim. The last test logs in,
 * sets a location fix and writes a photo file. It then starts the service with the extras the
 * claim screen would send. Finally it reads back what the test server stored and downloads the
 * stored photo.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.progress.ClaimProgress;
import com.zalvavik.liveplay.progress.ClaimProgress.ClaimProgressPhase;
import com.zalvavik.liveplay.service.ClaimChallengeService;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.thread.SerialExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules the claim jobs rest on: the claim's progress, the serial queue, the claim's multipart body. */
public class ClaimRulesTest extends AppTestBase {
	@Test
	public void claimProgressWeighsItsPhasesIntoOneTotal() {
		// with a photo: decoding 10, saving 10, uploading 70, waiting 10
		ClaimProgress photo = new ClaimProgress(false, false);
		// Each listener records every call. Phases are added only when the phase moves on. Totals
		// are added on every progress call, repeats included.
		List<ClaimProgressPhase> phases = new ArrayList<>();
		List<Integer> totals = new ArrayList<>();
		photo.setPhaseChangeListener(phases::add);
		photo.setProgressListener(totals::add);
		assertEquals("Preparing photo…", photo.getCurrentPhaseDescription(RuntimeEnvironment.getApplication().getResources()));
		// Phase progress is scaled by the phase's weight and added to the weights of finished
		// phases. Decoding at 50 gives 5, and at 100 gives 10 and moves on to saving. Saving at
		// 100 then gives 20 and moves on to uploading.
		photo.setPhaseProgress(50);
		photo.setPhaseProgress(100);
		photo.setPhaseProgress(100);
		// Half of uploading's 70 adds 35 to the finished 20, giving 55.
		photo.setPhaseProgress(50);
		photo.incrementPhaseProgress(60); // past 100 counts as 100: the upload is done
		// A negative value adds nothing, so the total stays at 90 with the waiting phase's 10
		// still to come.
		photo.setPhaseProgress(-5);
		photo.setPhaseProgress(100);
		photo.setPhaseProgress(100); // the last phase stays at 100
		assertEquals(Arrays.asList(ClaimProgressPhase.SAVING_PHOTO, ClaimProgressPhase.UPLOADING, ClaimProgressPhase.PROCESSING), phases);
		// Eight totals for eight calls: the listener reports a total even when it has not changed.
		assertEquals(Arrays.asList(5, 10, 20, 55, 90, 90, 100, 100), totals);

		// without a photo both photo phases are left out
		ClaimProgress text = new ClaimProgress(true, true);
		assertEquals("Uploading claim…", text.getCurrentPhaseDescription(RuntimeEnvironment.getApplication().getResources()));
		// Only uploading 70 and waiting 10 remain, 80 in all, rescaled to 100. Half the upload is
		// 35 of 80, or 43.75, which is reported as 43, so the total is rounded down.
		text.setPhaseProgress(50);
		assertEquals(43, text.getTotalProgress());
		// The whole upload is 70 of 80, or 87.5, reported as 87.
		text.setPhaseProgress(100);
		assertEquals(87, text.getTotalProgress());
		text.setPhaseProgress(100);
		assertEquals(100, text.getTotalProgress());
	}

	@Test
	public void serialExecutorRunsOneTaskAtATimeInOrderAndGoesOnAfterAFailure() throws Exception {
		SerialExecutor queue = new SerialExecutor();
		List<String> log = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch last = new CountDownLatch(1);
		// Task n sleeps 40 − 10n ms, so 30, 20 and 10 ms. Run side by side, the later tasks would
		// end first. The strict start/end pairs in order therefore show that one task runs at a
		// time.
		for (int i = 1; i <= 3; i++) {
			int n = i;
			queue.execute(() -> {
				log.add("start " + n);
				try { Thread.sleep(40 - 10 * n); } catch (InterruptedException e) { throw new IllegalStateException(e); }
				log.add("end " + n);
			});
		}
		// The latch is counted down only by the task after the throwing one, so the await succeeds
		// only if the queue goes on past the failure.
		queue.execute(() -> { throw new IllegalStateException("a failing task"); });
		queue.execute(last::countDown);
		assertTrue(last.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("start 1", "end 1", "start 2", "end 2", "start 3", "end 3"), log);
	}

	/**
	 * A claim as the claim screen hands it to the service, with "share on Facebook" ticked and a
	 * location fix: each field reaches the server as its own part, the photo as a file part.
	 */
	@Test
	public void claimUploadCarriesEveryFieldAndThePhotoToTheServer() throws Exception {
		AppSession.setLoggingIn(true); // as the login form does
		AppSession session = new AppSession(AppSession.SessionType.EMAIL);
		App.setActiveSession(session);
		boolean[] loggedIn = new boolean[1];
		// The login's handler holds its callback weakly, as it holds the login screen: keep it reachable.
		AppSession.StatusCallback callback = (s, e) -> loggedIn[0] = s.isOpened();
		session.doPasswordLogin("alice@example.com", "alice123", callback);
		// The login answers asynchronously, and the flag is set from the callback once the session
		// is open.
		waitFor(() -> loggedIn[0]);
		Reference.reachabilityFence(callback);
		Location fix = new Location("gps");
		fix.setLatitude(1.2834);
		fix.setLongitude(103.8607);
		// The service takes the claim's lat and lon from the current location, which the server
		// stores as the strings checked below.
		App.setCurrentLocation(fix);
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_1.jpg");
		// A plain blue 120×120 image, saved as a JPEG of quality 90, so its size and colour can be
		// checked after the round trip.
		Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }

		Intent claim = new Intent(RuntimeEnvironment.getApplication(), ClaimChallengeService.class)
				.putExtra("challengeId", "10").putExtra("challengeTitle", "Plant a seed").putExtra("claimText", "Basil & mint")
				.putExtra("claimFilePath", photo.getPath()).putExtra("claimFileType", "image/jpeg")
				.putExtra("postTweet", false).putExtra("postFacebook", true);
		// Clears the in-progress flag so the service takes this claim. The test then polls until
		// the flag reads false again.
		ClaimChallengeService.setClaimInProgress(false);
		Robolectric.buildService(ClaimChallengeService.class, claim).create().get().onStartCommand(claim, 0, 1);
		waitFor(() -> !ClaimChallengeService.isClaimInProgress());

		// The claim is read back by id 1000, the same number that begins the stored photo's file
		// name.
		JSONObject stored = server.state().storedClaim(1000);
		// The ampersand in the text must come back exactly as sent.
		assertEquals("Basil & mint", stored.getString("text"));
		assertEquals(true, stored.getBoolean("fbWallpost"));
		assertEquals(false, stored.getBoolean("tweet"));
		assertEquals("1.2834", stored.getString("lat"));
		assertEquals("103.8607", stored.getString("lon"));
		assertTrue(stored.getString("photoUrl"), stored.getString("photoUrl").endsWith("/1000-claimPhoto.jpg"));
		try (InputStream in = new URL(stored.getString("photoUrl")).openStream()) {
			Bitmap uploaded = BitmapFactory.decodeStream(in);
			assertEquals(120, uploaded.getWidth());
			int pixel = uploaded.getPixel(60, 60);
			// JPEG is lossy, so the centre pixel is checked within margins rather than for exact
			// blue.
			assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 240 && Color.red(pixel) < 16);
		}
	}
}
