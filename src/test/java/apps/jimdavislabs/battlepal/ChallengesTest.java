/*
 * Drives MainActivity's Challenges tab against the fresh game server and seed data each test gets.
 * The tests tap rows, press the challenge screen's buttons and answer dialogs. They then check the
 * server's stored challenges, toasts, sent SMS and Facebook posts. Screens the tab starts are
 * built by hand from the intent the tab recorded, and back() returns their result in a device's
 * pause, result, resume order. open() must run before the other helpers, since they read the
 * fields it sets.
 */
package apps.jimdavislabs.battlepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** The Challenges tab, one challenge's screen, and the battle with its upload. */
public class ChallengesTest extends AppTest {
	/**
	 * Kept as a controller rather than the activity, so back() can pause and resume it.
	 */
	private ActivityController<MainActivity> main;
	private ChallengesActivity tab;
	private ListView list;
	/**
	 * The last intent taken from the tab, which back() needs to route the result to the matching
	 * request.
	 */
	private Intent request;

	@Before
	public void storage() {
		// A device has this folder; XMLWriter writes the battle XML into it.
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
	}

	/** Starts MainActivity for the user and waits for the Challenges tab's list. */
	private void open(String email) throws Exception {
		loginAs(email, "secret1");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Tab activities are looked up by the tags MainActivity gave them.
		tab = (ChallengesActivity)main.get().getLocalActivityManager().getActivity("challenges");
		list = (ListView)tab.findViewById(R.id.tab_challenge_listView);
		// The adapter appears only after the background load, so the list is waited for.
		waitFor(() -> list.getAdapter() != null);
	}

	/** Taps the challenge's row; returns the challenge screen it starts, or null. */
	private ChallengeActivity tap(int id) {
		ListAdapter adapter = list.getAdapter();
		for (int pos = 0; pos < adapter.getCount(); pos++) {
			// Header rows are Strings, so the instanceof check skips them.
			if (adapter.getItem(pos) instanceof ChallengeItem && ((ChallengeItem)adapter.getItem(pos)).ID() == id) {
				// No convertView is passed, so a fresh row is built for the click. The id passed
				// is the position, as getItemId returns it.
				list.performItemClick(adapter.getView(pos, null, list), pos, pos);
			}
		}
		return started(ChallengeActivity.class);
	}

	private <T extends Activity> T started(Class<T> type) {
		// getNextStartedActivity removes the intent from the queue, so each start is consumed
		// once. A row that starts nothing, as 109 below, gives null.
		request = shadowOf(tab).getNextStartedActivity();
		return request == null ? null : Robolectric.buildActivity(type, request).setup().get();
	}

	/** The screen finished: its result goes to the tab and MainActivity resumes, as on a device. */
	private void back(Activity done) {
		// The result arrives while MainActivity is paused, and the resume then follows, as on a
		// device.
		main.pause();
		shadowOf(tab).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		main.resume();
	}

	private static void click(Activity activity, int id) {
		View button = activity.findViewById(id);
		// performClick fires even on hidden views, so visibility is asserted first.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
	}

	/** Taps the challenge's row and its button (and Yes when asked); waits for the screen to close. */
	private ChallengeActivity act(int id, int button, boolean confirm) throws Exception {
		ChallengeActivity screen = tap(id);
		click(screen, button);
		if (confirm) {
			yes();
		}
		waitFor(screen::isFinishing);
		return screen;
	}

	private static void yes() throws Exception {
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Runs the Unity stand-in the tab starts until the engine's signal, and hands back its result. */
	private void battle() throws Exception {
		// The start may follow background work, so the intent is polled for.
		waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
		UnityActivity unity = started(UnityActivity.class);
		assertFalse(unity.isFinishing());
		// Writing this key into the preferences named after the package signals the end of the
		// battle, after which UnityActivity finishes itself.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("battlepal_reset_unity", 321).commit();
		waitFor(unity::isFinishing);
		// Returns UnityActivity's result to the tab, which then uploads the battle.
		back(unity);
	}

	/** As My pals does when a pal and a game are chosen: back to tab 0, which starts the battle. */
	private void battleWith(JSONObject game, Contact pal) throws Exception {
		// The game and the contact are BPHelper's static selection. AppTest resets both before
		// each test.
		BPHelper.SetGame(new Game(game));
		BPHelper.SetContact(pal);
		prefs.edit().putBoolean("battlepal_start_unity", true).commit();
		// Switching away and back makes tab 0 resume and read the flag. Setting the current tab
		// again would not resume it.
		main.get().getTabHost().setCurrentTab(1);
		main.get().getTabHost().setCurrentTab(0);
		battle();
		// Answers the question shown after the upload's reply.
		yes();
	}

	private int status(int id) throws Exception {
		// This reads the server's stored record rather than the list, so it shows what the action
		// or upload wrote.
		return server.challenge(id).getInt("status");
	}

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	@Test
	public void guideShowsFirstAndGoHidesItForGood() throws Exception {
		loginAs("anna@example.com", "secret1");
		// Removing the key restores the first-start state that loginAs overwrote with false.
		prefs.edit().remove("battlepal_show_guide").commit();
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity tab = first.getLocalActivityManager().getActivity("challenges");
		assertEquals(View.VISIBLE, tab.findViewById(R.id.challenges_guide).getVisibility());
		tab.findViewById(R.id.challenges_btnGo).performClick();
		// Go switches MainActivity to tab 1, My pals.
		assertTrue(first.getCurrentActivity() instanceof MyPalsActivity);
		// A second MainActivity reads the preference again, which shows that Go stored the guide
		// as hidden.
		tab = Robolectric.buildActivity(MainActivity.class).setup().get().getLocalActivityManager().getActivity("challenges");
		assertEquals(View.GONE, tab.findViewById(R.id.challenges_guide).getVisibility());
	}

	@Test
	public void listLoadsInThreeSectionsAndReloads() throws Exception {
		open("anna@example.com");
		ListAdapter adapter = list.getAdapter();
		// Positions count the header rows. Headers at 0, 3 and 9 with 13 rows in all give sections
		// of 2, 5 and 3 challenges.
		assertEquals("Your turn", adapter.getItem(0));
		assertEquals(101, ((ChallengeItem)adapter.getItem(1)).ID());
		assertEquals("Their turn", adapter.getItem(3));
		assertEquals("Finished", adapter.getItem(9));
		assertEquals(13, adapter.getCount());
		assertTrue(text(tab, R.id.challenges_statusText).endsWith("Coins left: 500"));
		tab.findViewById(R.id.btnReload).performClick();
		// Reload installs a new adapter, so a changed reference marks it done.
		waitFor(() -> list.getAdapter() != adapter);
	}

	@Test
	public void tappingARowOpensTheChallengeButNotADeniedOne() throws Exception {
		open("anna@example.com");
		assertNull(tap(109));
		assertEquals(104, tap(104).getIntent().<ChallengeItem>getParcelableExtra("challenge").ID());
	}

	@Test
	public void challengeScreenShowsTheGamesImage() throws Exception {
		// As on a device, a cache file that is not there decodes to no bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		open("anna@example.com");
		ImageView image = (ImageView)tap(101).findViewById(R.id.challenge_game_image);
		// The wait ends only once a bitmap decoded from the downloaded file is set, which can take
		// several looper passes.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth() == 8);
	}

	@Test
	public void buttonsFollowStatusAndTurnAndThePotFollowsPoints() throws Exception {
		open("anna@example.com");
		// Each case's string holds one digit per button in this order, 1 meaning visible.
		int[] buttons = {R.id.challenge_btn_accept, R.id.challenge_btn_deny, R.id.challenge_btn_nudge, R.id.challenge_btn_yourTurn, R.id.challenge_btn_battle_again};
		Object[][] cases = {
			{101, "11000", "Win the pot of: ", "60 coins AND 60 points"},
			{102, "00100", "Win the pot of: ", "100 coins AND 100 points"},
			{103, "00010", "Win the pot of: ", "50 coins AND 50 points"},
			{104, "00100", "Win the pot of: ", "80 coins AND 80 points"},
			{107, "00001", "You won and earned: ", "100 coins AND 100 points"},
			{108, "00001", "You lost: ", "30 coins"}};
		for (Object[] c : cases) {
			ChallengeActivity screen = tap((Integer)c[0]);
			String shown = "";
			for (int id : buttons) {
				// For 101, "11000" means accept and deny show and the other three are hidden.
				shown += screen.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
			}
			assertEquals("challenge " + c[0], c[1], shown);
			assertEquals(c[2], text(screen, R.id.challenge_textWinner));
			assertEquals(c[3], text(screen, R.id.challenge_textPoints));
		}
	}

	@Test
	public void acceptChecksTheCoinsThenBattlesAndUploads() throws Exception {
		open("anna@example.com");
		// Accept's result makes the tab start the battle, so back() comes before battle().
		back(act(101, R.id.challenge_btn_accept, true));
		battle();
		// The upload runs after battle() returns, so the server is polled.
		waitFor(() -> status(101) == 2);
		assertEquals(2, server.challenge(101).getInt("turn"));
		// After the reload 101 leaves the first section, whose first row becomes 103.
		waitFor(() -> ((ChallengeItem)list.getAdapter().getItem(1)).ID() == 103);
	}

	@Test
	public void acceptWithTooFewCoinsShowsTheError() throws Exception {
		open("dora@example.com");
		ChallengeActivity screen = tap(110);
		click(screen, R.id.challenge_btn_accept);
		yes();
		// After Yes, the next dialog is the coin-check error, and the screen stays open.
		AlertDialog error = waitForDialog();
		assertTrue(shadowOf(error).getMessage().toString().startsWith("You need moore coins"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void denyConfirmsDeniesAndReloads() throws Exception {
		open("anna@example.com");
		ListAdapter before = list.getAdapter();
		ChallengeActivity screen = act(101, R.id.challenge_btn_deny, true);
		assertEquals("Challenge updated", ShadowToast.getTextOfLatestToast());
		assertEquals(5, status(101));
		back(screen);
		waitFor(() -> list.getAdapter() != before);
		// With 101 gone the first section has one row, so the second header moves from 3 to 2.
		assertEquals("Their turn", list.getAdapter().getItem(2));
	}

	@Test
	public void nudgeClosesForAPlayerElseInvitesBySmsOrFacebook() throws Exception {
		open("anna@example.com");
		act(102, R.id.challenge_btn_nudge, false);

		click(tap(105), R.id.challenge_btn_nudge);
		yes();
		// The SMS goes out in the background after Yes, so its record is polled.
		waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		assertEquals("+15550100009", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

		// With a stored token, the Facebook invite for 106 goes out, and the server records the
		// post.
		prefs.edit().putString("fb_access_token", "token1").commit();
		act(106, R.id.challenge_btn_nudge, true);
		assertEquals("100007", server.posts().getJSONObject(0).getString("to"));
	}

	@Test
	public void yourTurnLoadsTheXmlThenBattles() throws Exception {
		open("anna@example.com");
		back(act(103, R.id.challenge_btn_yourTurn, false));
		battle();
		waitFor(() -> status(103) == 4);
	}

	@Test
	public void battleAgainMakesANewChallengeFromTheOldOne() throws Exception {
		open("anna@example.com");
		back(act(107, R.id.challenge_btn_battle_again, false));
		battle();
		// The new challenge is created during the upload, so it is polled for.
		waitFor(() -> server.challenge(111) != null);
		assertEquals(2, server.challenge(111).getInt("opponent"));
		assertEquals(1, status(111));
	}

	@Test
	public void theAdShowsBeforeTheBattleUnlessPremium() throws Exception {
		for (boolean premium : new boolean[] {false, true}) {
			prefs.edit().putBoolean("battlepal_premium", premium).commit();
			open("anna@example.com");
			ChallengeActivity screen = act(107, R.id.challenge_btn_battle_again, false);
			// The result is fed directly rather than through back(), so nothing resumes, and any
			// start is checked before the looper runs.
			shadowOf(tab).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
			// Premium starts UnityActivity at once. Otherwise nothing starts until the main looper
			// runs its queued work, as the next assert shows.
			assertEquals(premium, shadowOf(tab).peekNextStartedActivity() != null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(UnityActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		}
		// Reads the battle XML that the second pass of the loop wrote into the folder storage()
		// created.
		String xml = new String(Files.readAllBytes(Paths.get(new XMLWriter().GetFilePath())), "UTF-8");
		assertTrue(xml, xml.contains("<cid>0</cid>\n<gid>1</gid>\n<challenger>1</challenger>\n<opponent>2</opponent>"));
	}

	@Test
	public void theUploadsReplyOffersTheSmsOrFacebookInvite() throws Exception {
		open("anna@example.com");
		prefs.edit().putString("fb_access_token", "token1").commit();
		// The game JSON comes from the server, so the Game objects match what the app downloads.
		JSONArray games = post("android/get_games.php", "session=" + prefs.getString("battlepal_session", "")).getJSONArray("games");
		// A contact with a phone number gets an SMS invite.
		battleWith(games.getJSONObject(0), new Contact("Ivan", "Jones", "+15550100009", ""));
		waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().contains("challenged on Quick Draw"));
		// A contact built with a numeric id gets a Facebook post to that id.
		battleWith(games.getJSONObject(1), new Contact("Gina", "Hall", 100007L));
		// The first battle posted nothing, so one post means the second battle's post.
		waitFor(() -> server.posts().length() == 1);
		assertEquals("100007", server.posts().getJSONObject(0).getString("to"));
		assertEquals("Message posted on Facebook", shadowOf(waitForDialog()).getMessage());
	}

	@Test
	public void failedRequestsTellTheUserAndCanBeRetried() throws Exception {
		open("anna@example.com");
		ListAdapter before = list.getAdapter();
		ChallengeActivity screen = tap(103);
		String session = prefs.getString("battlepal_session", "");
		// An unknown session makes both the reload and the screen's request fail.
		prefs.edit().putString("battlepal_session", "expired").commit();
		tab.findViewById(R.id.btnReload).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to get challenges"));
		// The screen was opened before the session broke, so its request fails with the general
		// error dialog.
		click(screen, R.id.challenge_btn_yourTurn);
		AlertDialog error = waitForDialog();
		assertEquals("BattlePal error, please try again.", shadowOf(error).getMessage());

		prefs.edit().putString("battlepal_session", session).commit();
		tab.findViewById(R.id.btnReload).performClick();
		waitFor(() -> list.getAdapter() != before);
		// OK retries the request. With the session restored it succeeds and the screen closes.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing);
		back(screen);
		// Breaking the session again makes the battle's upload fail with this toast.
		prefs.edit().putString("battlepal_session", "expired").commit();
		battle();
		waitFor(() -> "BattlePal error: Unknown session, please log in again".equals(ShadowToast.getTextOfLatestToast()));
	}
}
