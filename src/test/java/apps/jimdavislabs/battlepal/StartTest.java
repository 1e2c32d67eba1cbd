package apps.jimdavislabs.battlepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
		// ...
	}

	static void print(String title, Activity activity) {
		System.out.println("=== " + title);
		print(activity.getWindow().getDecorView(), "");
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView)view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
