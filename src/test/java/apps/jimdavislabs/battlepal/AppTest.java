package apps.jimdavislabs.battlepal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

/**
 * Base of the tests: a fresh game server stand-in for each test, and helpers that wait for the
 * app's background work the way the device's main thread would run it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected GameServer server;
	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void startServer() throws Exception {
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		// Static state in BPHelper outlives a test within the same process, so it is reset here
		// before each one.
		BPHelper.premium = false;
		BPHelper.ResetContact();
		BPHelper.ResetGame();
	}

	/** Lets the background work still queued end in this test rather than in the next one. */
	@After
	public void stopServer() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks in order, so this marker runs only after every AsyncTask
		// queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		// Then the main thread runs what those tasks posted back, e.g. onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	/** Runs the main looper until the condition holds, while the background threads work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// A ten-second limit, so a condition that never holds fails the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check lets callbacks posted to the main thread run first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep gives the background threads time to work between checks.
			Thread.sleep(20);
		}
	}

	/** Waits for a dialog other than a progress dialog to show, and returns it. */
	protected static AlertDialog waitForDialog() throws Exception {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs are skipped because they show while a request runs, before the
			// dialog that reports its result.
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Logs in with the seed password and starts MainActivity as LoginActivity would. */
	protected MainActivity startMain(String email) throws Exception {
		loginAs(email, "secret1");
		// setup() runs create, start and resume, so the tabs are built as on a device.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Depth-first search that returns the first view of the type, or null when there is none.
	 */
	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				T found = find(((ViewGroup)view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Logs in through the server as LoginActivity does and stores what it stores. */
	protected void loginAs(String email, String password) throws Exception {
		JSONObject json = post("android/login.php", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + passwordHash(password));
		// The same keys LoginActivity stores. Setting show_guide to false starts the tests past
		// the first-run guide.
		prefs.edit().putString("battlepal_session", json.getString("session")).putInt("battlepal_userid", json.getInt("user"))
				.putInt("battlepal_loggedin", 1).putString("battlepal_email", email).putString("battlepal_nick", json.getString("username"))
				.putBoolean("battlepal_show_guide", false).commit();
	}

	protected static String passwordHash(String password) throws Exception {
		String line = "SALT_PREFIX" + password + "SALT_SUFFIX";
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(line.getBytes("UTF-8"));
		// %040x pads to all 40 hex digits of the 160-bit digest, restoring the leading zeros that
		// BigInteger drops.
		return String.format("%040x", new BigInteger(1, md.digest()));
	}

	protected static JSONObject post(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://app.duelhub.example/" + path).openConnection();
		conn.setDoOutput(true);
		conn.getOutputStream().write(form.getBytes("UTF-8"));
		// The \A delimiter reads the whole body as one token. An empty body gives "", which
		// JSONObject rejects.
		try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JSONObject(s.hasNext() ? s.next() : "");
		}
	}
}
