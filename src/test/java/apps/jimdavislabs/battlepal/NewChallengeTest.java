/*
 * Drives MainActivity's tab host: tab 0 holds challenges, tab 1 my pals, tab 2 games and tab 3
 * high scores. A source screen is opened by tapping my pals rows 0 to 4, built from the intent
 * main queued, and finished with its result fed back to the my pals activity. The chosen pal and
 * game are then read from BPHelper. A battle shows as main queuing UnityActivity, and the
 * challenge XML it writes is read back from disk. The field started holds the last
 * started-for-result intent, so each receiveResult answers the right request. move() feeds the
 * registered accelerometer.
 */
package apps.jimdavislabs.battlepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/** A new challenge from My pals' five sources, the games and the high scores. */
public class NewChallengeTest extends AppTest {
	private static final String ANNA = "anna@example.com";
	/**
	 * About 26.9 m/s² in total (25 on y beside 9.8 of gravity on z), far past the 19.5 reading the
	 * shake test shows falling short.
	 */
	private static final float[] SHAKE = {0, 25, 9.8f};
	private MainActivity main;
	/**
	 * Set by opened() and battle(), and read by finished() and the result replies, so those calls
	 * must follow the start they answer.
	 */
	private IntentForResult started;
	private SensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void device() {
		// Creates Android/data under external storage before any screen starts.
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		// Registers an accelerometer with the sensor manager, so the random-opponent screen finds
		// one and move() can reach its listeners.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T tab(int index) {
		// The cast is unchecked, so a wrong type only fails where the caller assigns the result.
		main.getTabHost().setCurrentTab(index);
		return (T)main.getCurrentActivity();
	}

	private Activity mypals() {
		// Looks up the my pals activity by its tab id, so results reach it even while another tab
		// is current.
		return main.getLocalActivityManager().getActivity("mypals");
	}

	private static void tap(Activity activity, int listId, int pos) throws Exception {
		ListView list = (ListView)activity.findViewById(listId);
		// Lists may fill after a download, so this waits until row pos exists; for example, pos 3
		// needs a count of at least 4.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > pos);
		// The row view is built fresh from the adapter, and the position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	private <T extends Activity> T opened(Class<T> type) {
		// Activities embedded in the tabs start others through their parent, so the start is
		// queued on main, not on the tab's activity.
		started = shadowOf((Activity)main).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		// The screen is built from the queued intent, so it sees the same extras the app put
		// there.
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	private void finished(Activity from, Activity screen) {
		assertTrue(screen.isFinishing());
		// Delivers the screen's result with the original intent, as the framework would when the
		// screen returns.
		shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private <T extends Activity> T source(int pos, Class<T> type) throws Exception {
		// My pals rows are the five sources: 0 Facebook friends, 1 phone contacts, 2 battle pals,
		// 3 random opponent, 4 find player.
		tap(tab(1), R.id.mypals_listView, pos);
		return opened(type);
	}

	private void choose(Activity source, int listId, int pos) throws Exception {
		tap(source, listId, pos);
		finished(mypals(), source);
	}

	private void pickCarlito() throws Exception {
		// Section headers count as rows, so row 3 of the pals list (header, pal, header, pal) is
		// the second pal, whose id is 3.
		choose(source(2, BattlepalsActivity.class), R.id.battlepals_listView, 3);
	}

	/** The rows as the list shows them, each row's texts joined, rows split by |. */
	private static String rows(Activity activity, int listId) throws Exception {
		ListView list = (ListView)activity.findViewById(listId);
		waitFor(() -> list.getAdapter() != null);
		String rows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Collapsing whitespace turns the row's joined texts into single-spaced words; for
			// example, " Name  detail " becomes "Name detail".
			rows += (i > 0 ? "|" : "") + text(list.getAdapter().getView(i, null, list)).trim().replaceAll("\\s+", " ");
		}
		return rows;
	}

	private static String text(View view) {
		// Depth first: a view's own text, then each child's text after a space; the extra spaces
		// this leaves are collapsed by rows().
		String text = view instanceof TextView ? ((TextView)view).getText().toString() : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			text += " " + text(((ViewGroup)view).getChildAt(i));
		}
		return text;
	}

	/** Waits for tab 0 to start Unity and returns the challenge XML written for it. */
	private String battle() throws Exception {
		// A battle starts from the challenges tab, so main must have switched there.
		assertEquals(0, main.getTabHost().getCurrentTab());
		// Keeps the Unity start in started, so a test can later reply to it with receiveResult.
		waitFor(() -> (started = shadowOf((Activity)main).getNextStartedActivityForResult()) != null);
		assertEquals(UnityActivity.class.getName(), started.intent.getComponent().getClassName());
		// The XML is read from the path XMLWriter reports, decoded whole as UTF-8.
		return new String(Files.readAllBytes(new File(new XMLWriter().GetFilePath()).toPath()), "UTF-8");
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static void search(Activity find, String text) {
		((EditText)find.findViewById(R.id.findplayer_editText)).setText(text);
		click(find, R.id.findplayer_btn);
	}

	private void move(float[] values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
	}

	@Test
	public void facebookFriendsInSectionsThenNoGameOpensGames() throws Exception {
		main = startMain(ANNA);
		// A stored value of 2 marks a Facebook login, and a stored token lets the friends source
		// proceed without prompting.
		prefs.edit().putInt("battlepal_loggedin", 2).putString("fb_access_token", "token1").commit();
		FBFriendsActivity fb = source(0, FBFriendsActivity.class);
		// Friends are grouped under initial-letter headers, so row 3 (header, friend, header,
		// friend) is the second friend.
		assertEquals("B|Ben Carter|E|Eve Foster|G|Gina Hall|H|Hugo Ito", rows(fb, R.id.fb_friends_listView));
		choose(fb, R.id.fb_friends_listView, 3);
		assertEquals(100005, BPHelper.GetContact().getFbid());
		// With no game chosen yet, picking a pal moves main to the games tab.
		assertTrue(main.getCurrentActivity() instanceof GamesActivity);
	}

	@Test
	public void facebookFriendsNeedAFacebookLogin() throws Exception {
		main = startMain(ANNA);
		tap(tab(1), R.id.mypals_listView, 0);
		AlertDialog prompt = waitForDialog();
		// Without a Facebook login, the friends source asks first; after the confirmation, the
		// stored login state is waited for at 0.
		assertEquals("You need to login with Facebook. Login now?", shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> prefs.getInt("battlepal_loggedin", -1) == 0);
	}

	@Test
	public void phoneContactsWithAMobileNumberInSections() throws Exception {
		// Registered under the contacts authority, so the contacts screen's queries reach
		// PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		main = startMain(ANNA);
		ContactsActivity contacts = source(1, ContactsActivity.class);
		// The person without a mobile is left out; the nameless one is listed by number under "+";
		// the shared home number never shows. Row 5 is the last person, whose mobile and email
		// both appear.
		assertEquals("+|+15550199004 +15550199004|A|Amy Cole +15550199003|Z|Zoe Adams +15550199001, zoe@example.com", rows(contacts, R.id.contacts_listView));
		choose(contacts, R.id.contacts_listView, 5);
		assertEquals("+15550199001", BPHelper.GetContact().getMobile());
	}

	@Test
	public void battlePalsInSectionsThenAGameStartsTheBattle() throws Exception {
		main = startMain(ANNA);
		BattlepalsActivity pals = source(2, BattlepalsActivity.class);
		assertEquals("B|BenC +15550100002, ben@example.com|C|Carlito +15550100003, carl@example.com|D|Dora +15550100004, dora@example.com",
				rows(pals, R.id.battlepals_listView));
		tap(pals, R.id.battlepals_listView, 3);
		assertFalse(shadowOf(pals).getResultIntent().hasFileDescriptors());
		// The pals source returns to my pals; the chosen pal's id is 3.
		finished(mypals(), pals);
		assertEquals(3, BPHelper.GetContact().getBpid());
		// Row 6 is the last game, after three headers and three games. With a pal already chosen,
		// tapping it starts the battle at once.
		tap(main.getCurrentActivity(), R.id.games_listView, 6);
		String xml = battle();
		assertTrue(xml, xml.contains("<gid>1</gid>") && xml.contains("<opponent>3</opponent>") && xml.contains("<oname>Carlito</oname>"));
	}

	@Test
	public void shakingFindsARandomOpponentToChallenge() throws Exception {
		main = startMain(ANNA);
		RndOpponentActivity random = source(3, RndOpponentActivity.class);
		// Three strong readings in a row start the search for an opponent.
		move(SHAKE);
		move(SHAKE);
		move(SHAKE);
		TextView nick = (TextView)random.findViewById(R.id.rndOpp_nickname);
		waitFor(() -> nick.isShown());
		click(random, R.id.rndOpp_btnChallenge);
		finished(mypals(), random);
		Contact contact = BPHelper.GetContact();
		assertEquals(nick.getText(), contact.getName());
		// The chosen opponent's id matches the server's record for that email and differs from 1,
		// the logged-in user.
		assertEquals(server.user(contact.getEmail()).getInt("id"), contact.getBpid());
		assertTrue(contact.getBpid() != 1);
	}

	@Test
	public void shakeNeedsThreeStrongMovesWithinASecond() throws Exception {
		// The screen leaves and comes back first
		RndOpponentActivity random = Robolectric.buildActivity(RndOpponentActivity.class).setup().pause().stop().restart().resume().get();
		// Gravity alone, 9.7 m/s^2 beyond it, two strong moves, and two more over a second later.
		for (float[] values : new float[][] {{0, 0, 9.8f}, {0, 0, 19.5f}, SHAKE, SHAKE, null, SHAKE, SHAKE}) {
			// A null marks 1.1 s on the main looper, past the one-second window, so the two strong
			// moves before it no longer count.
			if (values == null) {
				shadowOf(random.getMainLooper()).idleFor(Duration.ofMillis(1100));
			} else {
				move(values);
			}
		}
		// None of the readings, alone or together, finished a shake, so no dialog exists yet.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// This is the third strong move within a second of the two before it, so the dialog
		// appears.
		move(SHAKE);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void findPlayerSearchesAndOffersAnInvite() throws Exception {
		main = startMain(ANNA);
		FindPlayerActivity find = source(4, FindPlayerActivity.class);
		// Two characters are refused with a toast; three are the minimum.
		search(find, "ca");
		assertEquals("You need to enter at least 3 characters!", ShadowToast.getTextOfLatestToast());
		search(find, "zzz");
		// A search with no match offers an invite.
		AlertDialog invite = waitForDialog();
		invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !invite.isShowing());
		Intent chooser = shadowOf(find).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Confirming the invite opens a chooser that wraps an email intent.
		assertEquals("message/rfc822", ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		search(find, "carl");
		// Waits until the single result row for the search appears.
		waitFor(() -> rows(find, R.id.findplayer_listView).equals("Carlito carl@example.com"));
		choose(find, R.id.findplayer_listView, 0);
		assertEquals(3, BPHelper.GetContact().getBpid());
	}

	@Test
	public void gamesByCategoryThenChallengeAndAPalStartsTheBattle() throws Exception {
		// As on a device, a cache file that is not there decodes to no bitmap: the image comes from the server.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		main = startMain(ANNA);
		GamesActivity games = tab(2);
		assertEquals("Puzzle|Memory Match Find the pairs in fewer moves.|Word Race Spell more words before the clock stops.|Board|"
				+ "Tic Tac Duel Three in a row, one move at a time.|Action|Quick Draw Tap faster than your opponent.", rows(games, R.id.games_listView));
		ListView list = (ListView)games.findViewById(R.id.games_listView);
		ImageView image = (ImageView)list.getAdapter().getView(1, null, list).findViewById(R.id.game_row_image);
		// An 8-pixel-wide bitmap shows the server's image reached the row, since a missing cache
		// file decodes to nothing here.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth() == 8);

		tap(games, R.id.games_listView, 1);
		GameActivity game = opened(GameActivity.class);
		// The game's page is loaded into the web view by game id, and the title bar shows the
		// game's name.
		assertEquals("http://app.duelhub.example/html/game_2.html", shadowOf((WebView)game.findViewById(R.id.game_webView)).getLastLoadedUrl());
		assertEquals("Memory Match", ((TextView)game.findViewById(R.id.game_topbar_title)).getText().toString());
		click(game, R.id.game_btn_challenge);
		finished(games, game);
		// Challenge from a game page returns to the games activity, and main moves to my pals to
		// pick an opponent.
		assertTrue(main.getCurrentActivity() instanceof MyPalsActivity);
		pickCarlito();
		String xml = battle();
		// The XML names game 2 and opponent 3, with the points value shown.
		assertTrue(xml, xml.contains("<gid>2</gid>") && xml.contains("<opponent>3</opponent>") && xml.contains("<points>25</points>"));

		// Unity ends and the battle is uploaded; the next pal picked waits for a game.
		shadowOf(main.getLocalActivityManager().getActivity("challenges")).receiveResult(started.intent, Activity.RESULT_OK, null);
		// Waits until the server has challenge 111 and the chosen game has been cleared.
		waitFor(() -> server.challenge(111) != null && BPHelper.GetGame() == null);
		assertEquals(2, server.challenge(111).getInt("gid"));
		pickCarlito();
		// No game is chosen anymore, so picking the pal again leads to the games tab.
		assertTrue(main.getCurrentActivity() instanceof GamesActivity);
	}

	@Test
	public void backingOutForgetsTheChoice() throws Exception {
		main = startMain(ANNA);
		// A source left with Back: no pal is chosen, so a game opens its page.
		pickCarlito();
		BattlepalsActivity pals = source(2, BattlepalsActivity.class);
		// Back from the source returns no pal, clearing the one picked before.
		click(pals, R.id.battlepals_btnBack);
		finished(mypals(), pals);
		assertNull(BPHelper.GetContact());
		GamesActivity games = tab(2);
		// With no pal, the game opens its page. Challenge there finishes it and returns to the
		// games activity.
		tap(games, R.id.games_listView, 6);
		GameActivity game = opened(GameActivity.class);
		click(game, R.id.game_btn_challenge);
		finished(games, game);
		// Another game's page left with Back: no game is chosen, so the next pal waits for one.
		tap(tab(2), R.id.games_listView, 1);
		game = opened(GameActivity.class);
		// Back from the page returns no game, so no game stays chosen.
		click(game, R.id.game_btn_back);
		finished(games, game);
		assertNull(BPHelper.GetGame());
		pickCarlito();
		assertTrue(main.getCurrentActivity() instanceof GamesActivity);
	}

	@Test
	public void aBattleFromTheChallengesListForgetsThePickedPal() throws Exception {
		main = startMain(ANNA);
		pickCarlito();
		Activity challenges = tab(0);
		// Row 2 of the challenges list opens challenge 103, which offers a your-turn button.
		tap(challenges, R.id.tab_challenge_listView, 2);
		ChallengeActivity turn = opened(ChallengeActivity.class);
		click(turn, R.id.challenge_btn_yourTurn);
		waitFor(turn::isFinishing);
		finished(challenges, turn);
		assertTrue(battle().contains("<cid>103</cid>"));
		// Ends the battle as Unity would; the wait then needs the server's status for challenge
		// 103 to read 4 and the picked pal to be gone.
		shadowOf(challenges).receiveResult(started.intent, Activity.RESULT_OK, null);
		waitFor(() -> server.challenge(103).getInt("status") == 4 && BPHelper.GetContact() == null);
		// The next game tapped opens its page instead of a battle with no pal.
		tap(tab(2), R.id.games_listView, 1);
		opened(GameActivity.class);
	}

	@Test
	public void failedGamesDownloadSaysSoAndReloadWorksAfter() throws Exception {
		main = startMain(ANNA);
		// Waits for the first challenge load to clear its reload flag, so stopping the server
		// fails only the games download.
		waitFor(() -> !prefs.getBoolean("battlepal_reload_challenges", true));
		server.stop();
		GamesActivity games = tab(2);
		waitFor(() -> "Failed to get games. Check your internet connection and try again!".equals(ShadowToast.getTextOfLatestToast()));
		server = GameServer.start();
		// A restarted server no longer knows the session, so the test logs in again before the
		// reload.
		loginAs(ANNA, "secret1");
		click(games, R.id.games_btnReload);
		assertTrue(rows(games, R.id.games_listView).startsWith("Puzzle|Memory Match"));
	}

	@Test
	public void highScoresLoadOnFirstShowAndReload() throws Exception {
		// Logged in as the second-ranked player, so high-score row 1 is the user's own row.
		main = startMain("ben@example.com");
		HighScoreActivity hs = tab(3);
		assertEquals("1 Anna 1200 points|2 BenC 900 points", rows(hs, R.id.hs_listView));
		click(hs, R.id.hs_btnMiddle);
		// The middle button lists scores that end with a fifth entry.
		assertTrue(rows(hs, R.id.hs_listView).endsWith("|5 EveF 150 points"));
		ListView list = (ListView)hs.findViewById(R.id.hs_listView);
		Object shown = list.getAdapter();
		click(hs, R.id.hs_btnReload);
		// The reload is detected by a new adapter instance, compared by identity.
		waitFor(() -> list.getAdapter() != shown);
		click(hs, R.id.hs_btnRight);
		// The right button lists games, with no headers before the first.
		assertTrue(rows(hs, R.id.hs_listView).startsWith("Quick Draw Tap faster than your opponent.|"));
		tap(hs, R.id.hs_listView, 0);
		HighScoreGameActivity game = opened(HighScoreGameActivity.class);
		assertEquals("Quick Draw", ((TextView)game.findViewById(R.id.hs_game_title)).getText().toString());
		waitFor(() -> rows(game, R.id.hs_game_listView).startsWith("1 Anna 100 points|"));
	}

	@Test
	public void highScoreChallengesAPalButNotYourself() throws Exception {
		main = startMain("ben@example.com");
		HighScoreActivity hs = tab(3);
		tap(hs, R.id.hs_listView, 1);
		// Row 1 is the user's own row, so no pal is chosen.
		assertEquals("You can't challenge yourself!", shadowOf(waitForDialog()).getMessage());
		assertNull(BPHelper.GetContact());
		tap(hs, R.id.hs_listView, 0);
		// Row 0 chooses pal id 1, and with no game chosen, main moves to the games tab.
		assertEquals(1, BPHelper.GetContact().getBpid());
		assertTrue(main.getCurrentActivity() instanceof GamesActivity);
	}

	/** The device's contacts provider (com.android.contacts), the host's part: people, their phones and emails. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Each entry holds an id, a name, a mobile and an email. A null mobile adds no mobile row,
		 * and an empty email adds no email row.
		 */
		private static final String[][] PEOPLE = {{"1", "Zoe Adams", "+15550199001", "zoe@example.com"}, {"2", "Al Brown", null, ""}, {"3", "Amy Cole", "+15550199003", ""},
				{"4", null, "+15550199004", ""}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Phone.NUMBER and Email.DATA are both the column data1.
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, Phone.TYPE, Phone.NUMBER});
			for (String[] p : PEOPLE) {
				// With no selection arguments, the query lists every person once, with a name and
				// no phone or email.
				if (args == null) {
					cursor.addRow(new Object[] {p[0], p[1], null, null});
				} else if (p[0].equals(args[0]) && uri.equals(Phone.CONTENT_URI)) {
					cursor.addRow(new Object[] {p[0], p[1], Phone.TYPE_HOME, "+15550188000"});
					if (p[2] != null) cursor.addRow(new Object[] {p[0], p[1], Phone.TYPE_MOBILE, p[2]});
				} else if (p[0].equals(args[0]) && uri.equals(Email.CONTENT_URI) && !p[3].isEmpty()) {
					cursor.addRow(new Object[] {p[0], p[1], Email.TYPE_HOME, p[3]});
				}
			}
			return cursor;
		}

		/**
		 * Returning true reports the provider as loaded.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
