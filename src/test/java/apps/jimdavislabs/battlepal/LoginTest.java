/*
 * Drives the login screen through a controller that each test rebuilds, against the test server
 * and shared preferences. New accounts go through a fixed order: setup() logs in, takes the queued
 * start of the setup screen, and stops the login screen under it. Then done() finishes the setup,
 * restarts the login screen, hands it the setup's result and resumes it, as the framework does on
 * return from a started-for-result activity. Started activities are read from a queue on the login
 * screen's shadow, so each read consumes one entry.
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
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/**
 * Logging in from the launcher: a new email through the setup and check_code, a wrong password,
 * a bad email and Facebook; then a Facebook error, the setup's phone rule and a failed check_code.
 */
public class LoginTest extends AppTest {
	/**
	 * Rebuilt before every test, so no test sees another's lifecycle state.
	 */
	private ActivityController<LoginActivity> controller;
	private LoginActivity login;

	@Before
	public void openLogin() {
		// setup() runs create, start and resume, so the screen is interactive when a test begins.
		controller = Robolectric.buildActivity(LoginActivity.class).setup();
		login = controller.get();
	}

	@Test
	public void newEmailGoesThroughSetupAndCheckCodeToMain() throws Exception {
		BattlepalSetupActivity setup = setup("newuser@example.com");
		Spinner countries = (Spinner)setup.findViewById(R.id.bp_setup_spinner);
		// The country spinner offers ten entries with the United States preselected.
		assertEquals(10, countries.getCount());
		assertEquals("United States (+1)", countries.getSelectedItem());
		assertTrue(done(setup, "5550123"));
		// The setup returns the id the server assigned to the new account as a string extra.
		assertEquals("2", shadowOf(setup).getResultIntent().getStringExtra("id"));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The phone typed in the setup has reached the server's record for the new account.
		assertEquals("5550123", server.user("newuser@example.com").getString("phone"));
		assertStarted(MainActivity.class);
		// MainActivity was the only start: assertStarted consumed it, and nothing is left in the
		// queue.
		assertNull(shadowOf(login).getNextStartedActivity());
		// An email login stores 1; the Facebook test below expects 2.
		assertEquals(1, prefs.getInt("battlepal_loggedin", 0));
	}

	@Test
	public void knownEmailWithWrongPasswordShowsFailureToast() throws Exception {
		logIn("anna@example.com");
		AlertDialog password = waitForDialog();
		// The known account's password is secret1, as the next test uses, so secret2 must be
		// refused.
		find(password.getWindow().getDecorView(), EditText.class).setText("secret2");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Failed to login...".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(0, prefs.getInt("battlepal_loggedin", 0));
	}

	@Test
	public void passwordIsSentAsTheWholeSha1InFortyDigits() throws Exception {
		// Letters of two bytes each, and a SHA-1 that begins with a zero
		String password = "p\u00e4ssw\u00f6rd";
		// A counter is appended until the SHA-1's first hex digit is 0. A hash printed without
		// that leading zero would be 39 digits long and would not match the server's.
		for (int i = 0; !passwordHash(password).startsWith("0"); i++) {
			password = "p\u00e4ssw\u00f6rd" + i;
		}
		// Logs in on the server directly, then sets the new password with update_user type 1, so
		// the account now expects the hash of the found password.
		JSONObject anna = post("android/login.php", "email=anna%40example.com&password=" + passwordHash("secret1"));
		post("android/update_user.php", "session=" + anna.getString("session") + "&type=1&password=" + passwordHash(password));
		logIn("anna@example.com");
		AlertDialog dialog = waitForDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Finishing the login screen marks the end of a successful login.
		waitFor(() -> login.isFinishing());
		assertStarted(MainActivity.class);
	}

	@Test
	public void badEmailIsRefusedWithoutRequest() throws Exception {
		// Both entries must be refused before any request, so neither leaves an account on the
		// server.
		for (String email : new String[] {"a@b.se", "anna.example.com"}) {
			// Cleared each pass, so the toast checked is the one this email produced.
			ShadowToast.reset();
			logIn(email);
			assertEquals("You need to enter a correct emailaddress!", ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(server.user(email));
		}
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void facebookLoginGoesThroughGraphAndLoginFbToMain() throws Exception {
		login.findViewById(R.id.login_btnLoginFB).performClick();
		waitFor(() -> login.isFinishing());
		assertStarted(MainActivity.class);
		// A Facebook login stores 2 in battlepal_loggedin and saves the server's user id and the
		// Facebook id.
		assertEquals(2, prefs.getInt("battlepal_loggedin", 0));
		assertEquals(1, prefs.getInt("battlepal_userid", 0));
		assertEquals("anna@example.com", prefs.getString("battlepal_email", ""));
		assertEquals("100001", prefs.getString("fb_userid", ""));
	}

	@Test
	public void facebookErrorOnRunnerThreadToastsAndFreesTheButton() throws Exception {
		// With the server down, the Facebook request fails.
		server.stop();
		login.findViewById(R.id.login_btnLoginFB).performClick();
		waitFor(() -> "Facebook error, failed to login with Facebook".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// After the server is back, a second click shows a dialog again, proving the failure
		// released the button.
		server = GameServer.start();
		login.findViewById(R.id.login_btnLoginFB).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void setupWantsSixCharactersAndFailedCheckCodeResetsLogin() throws Exception {
		BattlepalSetupActivity setup = setup("newuser@example.com");
		// Five digits are refused: the setup stays open, so done returns false and the login
		// screen stays stopped.
		assertFalse(done(setup, "55501"));
		// A restarted server no longer knows the session, so check_code fails.
		server.stop();
		server = GameServer.start();
		assertTrue(done(setup, "555012"));
		waitFor(() -> "Failed to update user with phone number, please try again.".equals(ShadowToast.getTextOfLatestToast()));
		// Both reads use defaults that the reset values cannot match: -1 for the flag and null for
		// the session. This proves the values 0 and "" were written.
		assertEquals(0, prefs.getInt("battlepal_loggedin", -1));
		assertEquals("", prefs.getString("battlepal_session", null));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void cancelledSetupLeavesTheUserLoggedOut() throws Exception {
		BattlepalSetupActivity setup = setup("newuser@example.com");
		// Replays a cancelled setup in the framework's order: restart, deliver RESULT_CANCELED
		// with no data, then resume.
		controller.restart();
		shadowOf(login).receiveResult(setup.getIntent(), Activity.RESULT_CANCELED, null);
		controller.resume();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(0, prefs.getInt("battlepal_loggedin", -1));
	}

	/**
	 * Only types and clicks; callers wait for whatever the click starts.
	 */
	private void logIn(String email) {
		((EditText)login.findViewById(R.id.login_field_email)).setText(email);
		login.findViewById(R.id.login_btnLogin).performClick();
	}

	private void assertStarted(Class<?> type) {
		// Reading pops the queue, so a second call would check the next started activity.
		assertEquals(type.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** Logs in with a new email; the login screen stops under the setup it starts for a result. */
	private BattlepalSetupActivity setup(String email) throws Exception {
		logIn(email);
		// The setup is not started at once, so this waits until a start is queued; peeking leaves
		// it for the read below.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(BattlepalSetupActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing and stopping the login screen as a covering activity would means restart() in
		// done is a valid next lifecycle step.
		controller.pause().stop();
		return Robolectric.buildActivity(BattlepalSetupActivity.class, intent).setup().get();
	}

	/** Types the phone and presses Done; once the setup finishes, the login screen restarts with its result. */
	private boolean done(BattlepalSetupActivity setup, String phone) {
		((EditText)setup.findViewById(R.id.bp_setup_editText)).setText(phone);
		setup.findViewById(R.id.bp_setup_btnDone).performClick();
		// A refused phone leaves the setup open; the login screen is then left stopped and
		// untouched.
		if (!setup.isFinishing()) {
			return false;
		}
		controller.restart();
		// The setup's own intent is the one the login screen started, so it serves as the request
		// the result answers.
		shadowOf(login).receiveResult(setup.getIntent(), shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
		controller.resume();
		return true;
	}
}
