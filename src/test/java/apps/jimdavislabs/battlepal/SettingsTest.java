/*
 * Drives the Settings tab's rows and the coins screen through taps, and checks the screens, prefs,
 * toasts and server state they lead to. main binds an anonymous MarketBillingService subclass to
 * the app's billing bind intent before it starts MainActivity, so tests reach billing only through
 * main or settings. The subclass appends each request Bundle to billing, and the size of that list
 * tells a test how far a purchase has gone. Purchase tests then send the Market's broadcasts
 * themselves with reply and stateChanged, and read the outcome from toasts and validated.
 */
package apps.jimdavislabs.battlepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MarketBillingService;

/**
 * The Settings tab and the coins screen, with the store's billing service stand-in bound as the
 * host's part: every purchase stays unpaid and the server refuses every purchase check.
 */
public class SettingsTest extends AppTest {
	/**
	 * Action of the Market's response broadcast: both the one MarketBillingService sends and the
	 * ones tests send with reply.
	 */
	private static final String RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	/**
	 * Toast text the coins screen shows when a purchase check fails.
	 */
	private static final String REFUSED = "Error failed to validate purchase!";
	/** The billing requests the app sent to the stand-in, in order. */
	private final List<Bundle> billing = new ArrayList<Bundle>();
	/**
	 * Set by main; settings and showGuideSetsTheFlagAndOpensTabZero read it.
	 */
	private MainActivity main;

	/** Connects BillingService's bind to the stand-in, then starts MainActivity for the user. */
	private MainActivity main(String email) throws Exception {
		MarketBillingService market = new MarketBillingService(app) {
			@Override
			public synchronized Bundle sendBillingRequest(Bundle request) {
				// Recorded before delegating, so billing counts every request the app sends,
				// whatever the answer.
				billing.add(request);
				return super.sendBillingRequest(request);
			}
		};
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		// Robolectric hands market only to a bindService whose intent matches bind, so the action
		// and package must be the ones the app binds with; any other bind gets no service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "MarketBillingService"), market);
		return main = startMain(email);
	}

	private SettingsActivity settings() throws Exception {
		// Tab 4 is the fifth and last tab, which StartTest shows hosts SettingsActivity.
		main("anna@example.com").getTabHost().setCurrentTab(4);
		return (SettingsActivity)main.getCurrentActivity();
	}

	/** Taps a row of the screen's list. */
	private static void tap(Activity screen, int pos) {
		ListView view = find(screen.getWindow().getDecorView(), ListView.class);
		// The row view is built fresh from the adapter, and pos is passed as both position and id,
		// so a listener keyed on either sees the same row.
		view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
	}

	/** Runs the activity the app started last, which must be a cls. */
	private <T extends Activity> T open(Class<T> cls) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The coins screen from the Challenges tab's coins button, loaded. */
	private CreditsActivity coins(MainActivity main) throws Exception {
		main.getLocalActivityManager().getActivity("challenges").findViewById(R.id.btnCredits).performClick();
		CreditsActivity coins = open(CreditsActivity.class);
		// Both loading views turn GONE whether or not the load succeeded, so this also returns for
		// a lost session, as coinsWithALostSessionShowNeitherBalanceNorList relies on.
		waitFor(() -> coins.findViewById(R.id.credits_bar).getVisibility() == View.GONE && coins.findViewById(R.id.credits_middle_layout).getVisibility() == View.GONE);
		return coins;
	}

	/** The stand-in's reply to the purchase: the Market's RESPONSE_CODE broadcast. */
	private Intent marketReply() {
		// findFirst keeps this MarketBillingService's reply even after tests log their own
		// RESPONSE_CODE broadcasts; get throws when none was sent.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> RESPONSE_CODE.equals(i.getAction())).findFirst().get();
	}

	private static Intent reply(long request, int code) {
		// Response codes follow the Market billing API: 0 is RESULT_OK and 5 is
		// RESULT_DEVELOPER_ERROR.
		return new Intent(RESPONSE_CODE).putExtra("request_id", request).putExtra("response_code", code);
	}

	/** The Market's purchase state, signed data and signature (the test holds no key). */
	private static Intent stateChanged() {
		// One order for battlepal.coins.100 with purchaseState 0, the Market API's value for
		// purchased.
		return new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", "{\"orders\":[{\"productId\":\"battlepal.coins.100\",\"purchaseState\":0}]}")
				.putExtra("inapp_signature", "unsigned");
	}

	/** Whether the last dialog was the coins screen's "Validating purchase...", closed again. */
	private static boolean validated() {
		Dialog last = ShadowDialog.getLatestDialog();
		// Any other latest dialog, or one still showing, gives false, so false also covers a check
		// that never started.
		return last instanceof ProgressDialog && !last.isShowing() && "Validating purchase...".equals(shadowOf((ProgressDialog)last).getMessage().toString());
	}

	private void waitForToast(String text) throws Exception {
		// Only the latest toast is read, so a matching toast already replaced by another one is
		// missed.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void settingsListsItsRows() throws Exception {
		ListView list = (ListView)settings().findViewById(R.id.settings_listView);
		String[] rows = {"Buy BattlePal Premium", "How to play", "Show guide", "Change Nickname & Password", "Invite friends",
				"Manage coins", "FAQ", "Report a bug/contact us", "About us", "Log out"};
		// Ten rows for a user without premium, each read back through its title view.
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], ((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.settings_row_title)).getText().toString());
		}
	}

	@Test
	public void buyPremiumStartsAnUnpaidPurchase() throws Exception {
		tap(settings(), 0);
		// check_premium answers 0, so the purchase starts; the Market's cancel leads on to GET_PURCHASE_INFORMATION.
		waitFor(() -> billing.size() == 2);
		assertEquals("REQUEST_PURCHASE", billing.get(0).getString("BILLING_REQUEST"));
		assertEquals("battlepal.ltd.inapp.premium", billing.get(0).getString("ITEM_ID"));
		assertEquals("GET_PURCHASE_INFORMATION", billing.get(1).getString("BILLING_REQUEST"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Nothing was paid, so the premium flag stays at its default false.
		assertFalse(prefs.getBoolean("battlepal_premium", false));
	}

	@Test
	public void howToPlayHasThreePages() throws Exception {
		tap(settings(), 1);
		HowToPlayActivity howTo = open(HowToPlayActivity.class);
		ViewFlipper flipper = (ViewFlipper)howTo.findViewById(R.id.howtoplay_flipper);
		Button next = (Button)howTo.findViewById(R.id.howtoplay_btn);
		View back = howTo.findViewById(R.id.howtoplay_btn_back);
		back.performClick();
		// Back on the first page stays on page 0.
		assertEquals(0, flipper.getDisplayedChild());
		next.performClick();
		next.performClick();
		// Two Nexts go from page 0 to page 2, the last one, where Next reads Close.
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals("Close", next.getText().toString());
		back.performClick();
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Next", next.getText().toString());
		next.performClick();
		next.performClick();
		// From page 1, Next goes to page 2 and then Close finishes the activity.
		assertTrue(howTo.isFinishing());
	}

	@Test
	public void showGuideSetsTheFlagAndOpensTabZero() throws Exception {
		tap(settings(), 2);
		assertTrue(prefs.getBoolean("battlepal_show_guide", false));
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals(View.VISIBLE, main.getCurrentActivity().findViewById(R.id.challenges_guide).getVisibility());
	}

	@Test
	public void changePasswordChecksThenUpdatesTheServer() throws Exception {
		tap(settings(), 3);
		ChangeActivity change = open(ChangeActivity.class);
		EditText pwd1 = (EditText)change.findViewById(R.id.change_passwd1), pwd2 = (EditText)change.findViewById(R.id.change_passwd2);
		View save = change.findViewById(R.id.change_btn_passwd);
		pwd1.setText("abc");
		pwd2.setText("abc");
		save.performClick();
		// "abc" has 3 characters, one short of the minimum 4.
		assertEquals("Minimum password length is 4 characters!", ShadowToast.getTextOfLatestToast());
		// Letters of three bytes each: the password's last letter still counts
		String euros = "\u20ac".repeat(12);
		pwd1.setText(euros + "a");
		// pwd2 still holds "abc", so the two passwords differ.
		save.performClick();
		assertEquals("The passwords does not match!", ShadowToast.getTextOfLatestToast());
		pwd2.setText(euros + "a");
		save.performClick();
		waitFor(() -> change.isFinishing());
		assertEquals("User information updated!", ShadowToast.getTextOfLatestToast());
		// The server stores the password as BPHelper.Sha1 of the typed text.
		assertEquals(BPHelper.Sha1(euros + "a"), server.user("anna@example.com").getString("password"));
		// 12 euro signs take 36 UTF-8 bytes, so the differing letter is byte 37; different hashes
		// show that Sha1 takes that letter in.
		assertNotEquals(BPHelper.Sha1(euros + "b"), BPHelper.Sha1(euros + "a"));
	}

	@Test
	public void invitesFaqAndAboutOpenTheirPages() throws Exception {
		SettingsActivity settings = settings();
		// Each entry holds the row, the WebActivity title and the URL it must load; the invite URL
		// carries the session from prefs.
		Object[][] pages = {{4, "Invite friends", URLHelper.URLInvite + "?session=" + prefs.getString("battlepal_session", "")},
				{6, "FAQ", URLHelper.URLFAQ}, {8, "About us", URLHelper.URLAboutUs}};
		for (Object[] page : pages) {
			tap(settings, (Integer)page[0]);
			WebActivity web = open(WebActivity.class);
			assertEquals(page[1], ((TextView)web.findViewById(R.id.web_topbar_title)).getText().toString());
			assertEquals(page[2], shadowOf((WebView)web.findViewById(R.id.web_webView)).getLastLoadedUrl());
		}
	}

	@Test
	public void reportABugOffersTheEmailChooser() throws Exception {
		tap(settings(), 7);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email intent is the chooser's EXTRA_INTENT; only its action and first recipient are
		// checked.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("support@duelhub.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void logOutClearsTheLoginAndOpensLogin() throws Exception {
		SettingsActivity settings = settings();
		tap(settings, 9);
		assertTrue(settings.isFinishing());
		// The defaults -1 and null make these asserts fail if the keys were removed rather than
		// reset to 0 and "".
		assertEquals(0, prefs.getInt("battlepal_loggedin", -1));
		assertEquals("", prefs.getString("battlepal_email", null));
		LoginActivity login = open(LoginActivity.class);
		// A visible email field means LoginActivity shows its form instead of going on with a
		// stored login.
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_field_email).getVisibility());
	}

	@Test
	public void coinsShowTheBalanceAndThePurchases() throws Exception {
		CreditsActivity coins = coins(main("anna@example.com"));
		// The balance of 500 comes from the server's record for this user.
		assertEquals("You have 500 Coins left!", ((TextView)coins.findViewById(R.id.credits_textView)).getText().toString());
		ListView list = (ListView)coins.findViewById(R.id.credits_listView);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		// Item 1, "500 coins", is the row that tappingAPurchaseStartsItAndTheMarketCancels buys as
		// battlepal.coins.500.
		assertEquals("500 coins", list.getAdapter().getItem(1).toString());
	}

	@Test
	public void tappingAPurchaseStartsItAndTheMarketCancels() throws Exception {
		tap(coins(main("anna@example.com")), 1);
		waitFor(() -> billing.size() == 2);
		assertEquals("battlepal.coins.500", billing.get(0).getString("ITEM_ID"));
		// MarketBillingService cancels, so the app follows the purchase with
		// GET_PURCHASE_INFORMATION as the second request.
		assertEquals("GET_PURCHASE_INFORMATION", billing.get(1).getString("BILLING_REQUEST"));
	}

	@Test
	public void aPurchaseReplyIsRefusedByTheServer() throws Exception {
		tap(coins(main("dora@example.com")), 0);
		waitFor(() -> billing.size() == 2);
		// The Market's replies for a purchase it took as paid (no stand-in gives them; the test sends them as the Market would).
		app.sendBroadcast(reply(marketReply().getLongExtra("request_id", 0), 0));
		app.sendBroadcast(stateChanged());
		waitForToast(REFUSED);
		assertTrue(validated());
		// The refused check leaves this user's 5 coins on the server unchanged.
		assertEquals(5, server.user("dora@example.com").getInt("credits"));
	}

	@Test
	public void premiumUsersRowsMoveUpByOne() throws Exception {
		// Stored before settings starts MainActivity, so the tab reads premium from the start.
		prefs.edit().putBoolean("battlepal_premium", true).commit();
		SettingsActivity settings = settings();
		assertEquals(View.GONE, settings.findViewById(R.id.settings_adview).getVisibility());
		// Nine rows: without Buy BattlePal Premium, How to play is row 0, Manage coins row 4 and
		// Log out row 8, each one lower than for other users.
		assertEquals(9, ((ListView)settings.findViewById(R.id.settings_listView)).getAdapter().getCount());
		tap(settings, 0);
		open(HowToPlayActivity.class);
		tap(settings, 4);
		open(CreditsActivity.class);
		tap(settings, 8);
		open(LoginActivity.class);
	}

	@Test
	public void buyPremiumWithoutTheServerStartsNoPurchase() throws Exception {
		SettingsActivity settings = settings();
		// The server is stopped after the tab has loaded, so only the premium check meets it down.
		server.stop();
		tap(settings, 0);
		waitForToast("Failed to get response from BattlePal! Please try again!");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With the check failed, no billing request is sent.
		assertTrue(billing.isEmpty());
	}

	@Test
	public void nicknameNeedsFourCharactersAndTheServersYes() throws Exception {
		tap(settings(), 3);
		ChangeActivity change = open(ChangeActivity.class);
		EditText nick = (EditText)change.findViewById(R.id.change_nickname);
		View save = change.findViewById(R.id.change_btn_nickname);
		nick.setText("Ann");
		save.performClick();
		assertEquals("Minimum nickname length is 4 characters!", ShadowToast.getTextOfLatestToast());
		// An unknown session makes the server refuse the update, so the screen stays open with the
		// failure toast.
		prefs.edit().putString("battlepal_session", "expired").commit();
		nick.setText("Annie");
		save.performClick();
		waitForToast("Failed to update user information!");
		assertFalse(change.isFinishing());
		// With a session from loginAs, the same text is saved and the screen finishes.
		loginAs("anna@example.com", "secret1");
		save.performClick();
		waitFor(() -> change.isFinishing());
		assertEquals("Annie", server.user("anna@example.com").getString("nick"));
	}

	@Test
	public void coinsWithALostSessionShowNeitherBalanceNorList() throws Exception {
		MainActivity main = main("anna@example.com");
		// The session is spoiled after MainActivity is up but before the coins screen loads.
		prefs.edit().putString("battlepal_session", "expired").commit();
		CreditsActivity coins = coins(main);
		// The text keeps its loading message and the list stays hidden, since no balance came
		// back.
		assertEquals("Loading your coins...", ((TextView)coins.findViewById(R.id.credits_textView)).getText().toString());
		assertEquals(View.GONE, coins.findViewById(R.id.credits_listView).getVisibility());
	}

	@Test
	public void marketRepliesOtherThanPaidNeverReachTheServer() throws Exception {
		tap(coins(main("anna@example.com")), 0);
		waitFor(() -> billing.size() == 2);
		// The purchase state after the stand-in's cancel fails at once.
		app.sendBroadcast(stateChanged());
		waitForToast(REFUSED);
		// No closed validation dialog, so the refusal came without a server check.
		assertFalse(validated());
		int toasts = ShadowToast.shownToastCount();
		// After a developer error the screen hears nothing.
		app.sendBroadcast(reply(marketReply().getLongExtra("request_id", 0), 5));
		app.sendBroadcast(stateChanged());
		// The app's third billing request comes after these broadcasts; by then the toast count
		// must not have moved.
		waitFor(() -> billing.size() == 3);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// A reply to a request the app never made fails.
		app.sendBroadcast(reply(99, 0));
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
		// That failure also shows no validation dialog.
		assertFalse(validated());
	}
}
