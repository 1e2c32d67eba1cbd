/*
 * Runs the app's start in Robolectric. LoginActivity first shows its email field, the password
 * dialog logs the user in and finishes it, and the MainActivity it starts hosts five tabs. A
 * stored login instead goes straight on to MainActivity. print walks the window's view tree depth
 * first and writes each visible, non-empty text, indented two spaces per level.
 */
package apps.jimdavislabs.battlepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, as the README runs it: the launcher's login form, a login with the seed user, and
 * MainActivity's five tabs with the user's challenges. It prints what the screen shows.
 */
public class StartTest extends AppTest {

	@Test
	public void startLogsInAndShowsTheTabs() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		print("LoginActivity", login);
		EditText email = (EditText)login.findViewById(R.id.login_field_email);
		assertEquals(View.VISIBLE, email.getVisibility());
		email.setText("anna@example.com");
		login.findViewById(R.id.login_btnLogin).performClick();
		// Tapping Login asks for the password in an AlertDialog, which waitForDialog returns.
		AlertDialog password = waitForDialog();
		find(password.getWindow().getDecorView(), EditText.class).setText("secret1");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The login finishes once the server accepts the password.
		waitFor(() -> login.isFinishing());

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TabHost tabs = main.getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		ChallengesActivity challenges = (ChallengesActivity)main.getLocalActivityManager().getActivity("challenges");
		// The guide shows first; Go hides it and opens My pals, then the Challenges tab loads.
		challenges.findViewById(R.id.challenges_btnGo).performClick();
		// Go selected the My pals tab, so its embedded activity now exists.
		assertTrue(main.getLocalActivityManager().getActivity("mypals") instanceof MyPalsActivity);
		tabs.setCurrentTab(0);
		ListView list = (ListView)challenges.findViewById(R.id.tab_challenge_listView);
		waitFor(() -> list.getAdapter() != null);
		print("MainActivity", main);
		// Item 0 of the loaded challenges adapter is the string "Your turn".
		assertEquals("Your turn", list.getAdapter().getItem(0));
	}

	@Test
	public void storedLoginOpensTheFiveScreens() throws Exception {
		loginAs("anna@example.com", "secret1");
		// With a login stored, LoginActivity starts MainActivity during setup without showing its
		// form.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Class<?>[] screens = {ChallengesActivity.class, MyPalsActivity.class, GamesActivity.class, HighScoreActivity.class, SettingsActivity.class};
		for (int i = 0; i < screens.length; i++) {
			main.getTabHost().setCurrentTab(i);
			// Tab i hosts screens[i], so the index order here is the tab order.
			assertEquals(screens[i], main.getCurrentActivity().getClass());
		}
	}

	static void print(String title, Activity activity) {
		System.out.println("=== " + title);
		print(activity.getWindow().getDecorView(), "");
	}

	static void print(View view, String indent) {
		// A hidden view is skipped together with its whole subtree, even children marked VISIBLE.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews too, so their texts print; empty texts do not.
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView)view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Each level adds two spaces: a child of the decor view prints at two, its own
				// child at four.
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
