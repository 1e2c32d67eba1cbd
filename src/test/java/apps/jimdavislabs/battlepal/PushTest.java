/*
 * Checks that a push message, sent as a c2dm RECEIVE broadcast, leads to a notification posted
 * with id 0 and to a challenge number stored in prefs under battlepal_goto_challenge. Once the
 * challenges list next loads, it also leads to a ChallengeActivity for that challenge. push sends
 * the broadcast to the app's own package and then calls runServices. runServices takes the service
 * starts Robolectric has recorded, which it does not run by itself, and drives each GCMService
 * through create and startCommand.
 */
package apps.jimdavislabs.battlepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Push messages: registration from MainActivity, a message's notification, and opening it. The
 * push service's broadcasts reach GCMReceiver; the test runs the service it starts as the host would.
 */
public class PushTest extends AppTest {
	/**
	 * Shadow of the app's NotificationManager; getNotification(0) looks up the one posted with id
	 * 0, so a dropped message leaves it null.
	 */
	private ShadowNotificationManager notes;

	@Before
	public void grantPushService() {
		// The push service holds the permission that guards GCMReceiver.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		notes = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void mainRegistersAndSendsTheIdWithTheSession() throws Exception {
		startMain("anna@example.com");
		// startMain leads to at least one GCMService start, and the registration id is only
		// readable after it has run here.
		runServices();
		String id = GCMRegistrar.getRegistrationId(app);
		assertFalse(id.isEmpty());
		// The id reaches the server in the background, so the check polls until the user's stored
		// gcm_id equals it.
		waitFor(() -> id.equals(server.user("anna@example.com").optString("gcm_id")));
	}

	@Test
	public void messageShowsNotificationAndStoresItsChallenge() throws Exception {
		push("Ben challenged you", "103");
		Notification note = notes.getNotification(0);
		assertEquals("Ben challenged you", shadowOf(note).getContentText());
		// The cid string "103" is stored as the int 103; 0 is the getInt default, meaning nothing
		// was stored.
		assertEquals(103, prefs.getInt("battlepal_goto_challenge", 0));
	}

	@Test
	public void openingTheNotificationOpensItsChallengeWhenChallengesLoad() throws Exception {
		loginAs("anna@example.com", "secret1");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = (ListView)main.get().getLocalActivityManager().getActivity("challenges").findViewById(R.id.tab_challenge_listView);
		// The first load must finish before the message arrives, so the stored id is picked up by
		// the load after resume.
		waitFor(() -> list.getAdapter() != null);
		push("Ben challenged you", "103");
		// Pausing and stopping main lets resume below start a new load of the challenges.
		main.pause().stop();
		notes.getNotification(0).contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(GCMNotification.class.getName(), open.getComponent().getClassName());
		// GCMNotification finishes during its own setup and shows nothing.
		assertTrue(Robolectric.buildActivity(GCMNotification.class, open).setup().get().isFinishing());
		main.restart().start().resume();
		// The load after resume is asynchronous; peek leaves the intent in place for the next line
		// to take.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent challenge = shadowOf(app).getNextStartedActivity();
		assertEquals(ChallengeActivity.class.getName(), challenge.getComponent().getClassName());
		assertEquals(103, ((ChallengeItem)challenge.getParcelableExtra("challenge")).ID());
	}

	@Test
	public void messageWithoutNumericCidIsDropped() throws Exception {
		push("Bad id", "abc");
		// "abc" is not a number, so nothing is posted with id 0 and the pref keeps its default 0.
		assertNull(notes.getNotification(0));
		assertEquals(0, prefs.getInt("battlepal_goto_challenge", 0));
	}

	/** A stored id not in the list opens nothing; a listed one opens on the next load only. */
	@Test
	public void messageChallengeOpensOnceAndOnlyWhenListed() throws Exception {
		push("Gone", "999");
		ChallengesActivity challenges = (ChallengesActivity)startMain("anna@example.com").getLocalActivityManager().getActivity("challenges");
		ListView list = (ListView)challenges.findViewById(R.id.tab_challenge_listView);
		waitFor(() -> list.getAdapter() != null);
		assertNull(shadowOf(app).getNextStartedActivity());
		push("Ben challenged you", "103");
		reload(challenges, list);
		assertEquals(103, ((ChallengeItem)shadowOf(app).getNextStartedActivity().getParcelableExtra("challenge")).ID());
		reload(challenges, list);
		// A second reload after 103 was opened starts nothing, so the stored id does not outlive
		// its use.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private static void reload(ChallengesActivity challenges, ListView list) throws Exception {
		Object loaded = list.getAdapter();
		challenges.findViewById(R.id.btnReload).performClick();
		// Each reload installs a new adapter object, so the identity check (!=, not equals) marks
		// when the reload has ended.
		waitFor(() -> list.getAdapter() != loaded);
	}

	/** The push service sends a message; GCMReceiver starts the service that shows it. */
	private void push(String message, String cid) throws Exception {
		// setPackage limits delivery to this app's receivers; "message" becomes the notification's
		// text and "cid" the challenge number.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", message).putExtra("cid", cid));
		runServices();
	}

	/** Runs the services the receiver started as the host would: each on its worker until it stops itself. */
	private void runServices() throws Exception {
		List<Intent> started = new ArrayList<Intent>();
		// The drain repeats until at least one explicit start is found; starts recorded after that
		// are not collected.
		waitFor(() -> {
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
				// Starts without a component name no class of the app and are skipped.
				if (i.getComponent() != null) {
					started.add(i);
				}
			}
			return !started.isEmpty();
		});
		for (Intent intent : started) {
			assertEquals(GCMService.class.getName(), intent.getComponent().getClassName());
			GCMService service = Robolectric.buildService(GCMService.class, intent).create().startCommand(0, 1).get();
			// Waiting here keeps the services in order: the next one is built only after this one
			// has stopped.
			waitFor(() -> shadowOf(service).isStoppedBySelf());
		}
	}
}
