/*
 * Shows the settings list, whose entries open other screens, rewrite stored preferences or start a
 * premium purchase. The list contents depend on BPHelper.premium: without premium, "Buy BattlePal
 * Premium" sits at index 0 and shifts every other entry down by one, so the click handler maps
 * each position through the same flag. Buying premium first asks the server through CheckPremium
 * whether the account already has it. If it does not, the purchase is handed to InAppBilling,
 * which reports back through transactionHandler. Both paths store "battlepal_premium" as true, and
 * the toast asks for a restart to apply it.
 */
package apps.jimdavislabs.battlepal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.ads.AdView;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Silences the lint warning about the anonymous Handler subclass held in transactionHandler.
 */
@SuppressLint("HandlerLeak")
public class SettingsActivity extends Activity
{
	// Private vars
	private Activity activity;
	/**
	 * Refers to this activity, like activity; used where a Context is needed inside anonymous
	 * classes.
	 */
	private Context context;
	private ListView listView;
	/**
	 * One dialog serves both the server check and the billing callbacks; its message set in
	 * BuyPremium stays for any later show.
	 */
	private ProgressDialog pDialog;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the main looper.
	 * Code 10 shows the dialog; any other code hides it, where 1 grants premium and every other
	 * value reports a failed validation.
	 */
	private Handler transactionHandler = new Handler() {
		public void handleMessage(Message message)
		{
			if(message.what == 10)
			{
				activity.runOnUiThread(new Runnable(){
					public void run()
					{
						pDialog.show();
					}
				});
			} else {
				activity.runOnUiThread(new Runnable(){
					public void run()
					{
						pDialog.cancel();
					}
				});
				if(message.what == 1)
				{
					// Premium is granted
					Toast.makeText(context, "BattlePal Premium activated, please restart BattlePal to apply the changes!", Toast.LENGTH_SHORT).show();
					SharedPreferences prefs = context.getSharedPreferences("battlepal", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean("battlepal_premium", true);
					// commit() writes synchronously, so the flag is stored before this method
					// returns; this is the same write CheckPremiumSuccess makes.
					prefsEditor.commit();
				} else {
					Toast.makeText(context, "Error failed to validate purchase!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		// The static flag is read once here, so the ad's visibility does not change until the
		// activity is recreated.
		if(BPHelper.premium)
		{
			AdView adView = (AdView)findViewById(R.id.settings_adview);
			adView.setVisibility(View.GONE);
		}
		
		context = this;
		activity = this;
		listView = (ListView)findViewById(R.id.settings_listView);
		pDialog = new ProgressDialog(this, 0);
		// Non-cancelable so the user cannot dismiss it while validation is running.
		pDialog.setCancelable(false);
		pDialog.setMessage("Validating purchase...");
		
		Button btnCredits = (Button)findViewById(R.id.settings_btnCredits);
		btnCredits.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(context, CreditsActivity.class);
				startActivity(intent);
			}
		});
		
		Button btnAdd = (Button)findViewById(R.id.settings_btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Assumes this activity is hosted as a tab inside a TabActivity; the cast fails
				// otherwise. Switches the host to tab index 1.
				TabActivity parent = (TabActivity)getParent();
				parent.getTabHost().setCurrentTab(1);
			}
		});
		
		InitList();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	private void ShowHowToPlay()
	{
		Intent intent = new Intent(context, HowToPlayActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Stores "battlepal_show_guide" as true with a synchronous commit, then switches the tab host
	 * to tab 0.
	 */
	private void ShowGuide()
	{
		SharedPreferences prefs = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("battlepal_show_guide", true);
		prefsEditor.commit();
		TabActivity parent = (TabActivity)getParent();
		TabHost tabHost = parent.getTabHost();
		tabHost.setCurrentTab(0);
	}
	
	private void ShowUserSettings()
	{
		Intent intent = new Intent(context, ChangeActivity.class);
		startActivity(intent);
	}
	
	private void ShowInviteFriends()
	{
		SharedPreferences prefs = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		// Passes the stored session to the invite page as the session query parameter.
		String url = URLHelper.URLInvite + "?session=" +  prefs.getString("battlepal_session", "");
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("topbar_title", "Invite friends");
		intent.putExtra("url", url);
		startActivity(intent);
	}
	
	/**
	 * Opens the same CreditsActivity as the credits button.
	 */
	private void ShowCoins()
	{	
		Intent intent = new Intent(context, CreditsActivity.class);
		startActivity(intent);
	}
	
	private void ShowFAQ()
	{
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("topbar_title", "FAQ");
		intent.putExtra("url", URLHelper.URLFAQ);
		startActivity(intent);
	}
	
	private void ShowReport()
	{
        // ACTION_SEND with the message/rfc822 type narrows the chooser to apps that accept an
        // email message; createChooser always shows the picker.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@duelhub.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "BattlePal Android App");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(i, "Select an email client: "));
	}
	
	private void ShowAboutUs()
	{
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("topbar_title", "About us");
		intent.putExtra("url", URLHelper.URLAboutUs);
		startActivity(intent);
	}
	
	/**
	 * Clears the login state, the user id, the nickname, the email and the Facebook token, then
	 * opens LoginActivity and finishes this screen. Neither "battlepal_session" nor
	 * "battlepal_premium" is touched here.
	 */
	private void Logout()
	{
		SharedPreferences prefs = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("battlepal_loggedin", 0);
		prefsEditor.putInt("battlepal_userid", 0);
		prefsEditor.putString("battlepal_nick", "");
		prefsEditor.putString("battlepal_email", "");
		prefsEditor.putString("fb_access_token", null);
		prefsEditor.putLong("fb_access_expires", 0);
		prefsEditor.commit();
		Intent intent = new Intent(context, LoginActivity.class);
		startActivity(intent);
		activity.finish();
	}
	
	/**
	 * Starts the premium flow; the dialog stays up until CheckPremiumSuccess, CheckPremiumFailed
	 * or transactionHandler cancels it.
	 */
	private void BuyPremium()
	{
		pDialog.setMessage("Checking BattlePal Premium...");
		pDialog.show();
		SharedPreferences prefs = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		CheckPremium task = new CheckPremium();
		task.execute(prefs.getString("battlepal_session", ""));
	}
	
	/**
	 * Item order must match the position mapping below. Without premium, 10 rows run from Buy (0)
	 * to Log out (9); with premium, 9 rows run from How to play (0) to Log out (8).
	 */
	private void InitList()
	{
		ArrayList<String> items = new ArrayList<String>();
		if(!BPHelper.premium)
			items.add("Buy BattlePal Premium");
		items.add("How to play");
		items.add("Show guide");
		items.add("Change Nickname & Password");
		items.add("Invite friends");
		items.add("Manage coins");
		items.add("FAQ");
		items.add("Report a bug/contact us");
		items.add("About us");
		items.add("Log out");
		SettingsRowAdapter adapter = new SettingsRowAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				// Each branch resolves the position with the premium offset; for example, position
				// 3 opens user settings without premium but invite friends with premium.
				if(pos == 0)
				{
					if(!BPHelper.premium)
					{
						BuyPremium();
					} else {
						ShowHowToPlay();
					}
				} else if(pos == 1) {
					if(!BPHelper.premium)
					{
						ShowHowToPlay();
					} else {
						ShowGuide();
					}
				} else if(pos == 2) {
					if(!BPHelper.premium)
					{
						ShowGuide();
					} else {
						ShowUserSettings();
					}
				} else if(pos == 3) {
					if(!BPHelper.premium)
					{
						ShowUserSettings();
					} else {
						ShowInviteFriends();
					}
				} else if(pos == 4) {
					if(!BPHelper.premium)
					{
						ShowInviteFriends();
					} else {
						ShowCoins();
					}
				} else if(pos == 5) {
					if(!BPHelper.premium)
					{
						ShowCoins();
					} else {
						ShowFAQ();
					}
				} else if(pos == 6) {
					if(!BPHelper.premium)
					{
						ShowFAQ();
					} else {
						ShowReport();
					}
				} else if(pos == 7) {
					if(!BPHelper.premium)
					{
						ShowReport();
					} else {
						ShowAboutUs();
					}
				} else if(pos == 8) {
					if(!BPHelper.premium)
					{
						ShowAboutUs();
					} else {
						Logout();
					}
				} else if(pos == 9) {
					if(!BPHelper.premium)
					{
						Logout();
					}
				}
			}
		});
	}
	
	/**
	 * A res of 1 means the server already records premium, so only the local flag is set. Any
	 * other value, including the default 0 from a missing key, starts a purchase.
	 */
	private void CheckPremiumSuccess(int res)
	{
		pDialog.cancel();
		if(res == 1)
		{
			Toast.makeText(context, "BattlePal Premium activated, please restart BattlePal to apply the changes!", Toast.LENGTH_SHORT).show();
			SharedPreferences prefs = context.getSharedPreferences("battlepal", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("battlepal_premium", true);
			prefsEditor.commit();
		} else {
			// Start the in-app purchase
			InAppBilling.setCompletedHandler(transactionHandler);
			InAppBilling.requestPurchase(context, "battlepal.ltd.inapp.premium");
		}
	}
	
	/**
	 * Shows a fixed toast rather than the passed message, then hides the dialog.
	 */
	private void CheckPremiumFailed(String error)
	{
		Toast.makeText(context, "Failed to get response from BattlePal! Please try again!", Toast.LENGTH_SHORT).show();
		pDialog.cancel();
	}
	
	private class CheckPremium extends AsyncTask<String, Void, JSONObject>
	{
		/**
		 * Sends the session as a multipart form part and turns the response text from
		 * BPHelper.requestUTF into JSON; any exception is printed and leaves the result null.
		 */
		protected JSONObject doInBackground(String... params)
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(URLHelper.URLPremium);
			JSONObject jObject = null;
			try
			{
				MultipartEntity reqEntity = new MultipartEntity();
				reqEntity.addPart("session", new StringBody(params[0]));
				httpPost.setEntity(reqEntity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				String responseText = BPHelper.requestUTF(httpResponse, false);
				jObject = new JSONObject(responseText);
			} catch (Exception e)
			{
				System.out.println("SettingsActivity::CheckPremium Exception: " + e.toString());
			}
			return jObject;
		}

		protected void onPostExecute(JSONObject result)
		{
			// A null result means the request or the parse failed, so CheckPremiumFailed runs. A
			// reply without a readable "premium" int keeps res at 0 and goes on to the purchase.
			if(result != null)
			{
				int res = 0;
				try
				{
					res = result.getInt("premium");
				} catch (Exception e)
				{
					System.out.println("SettingsActivity::CheckPremium Exception: " + e.toString());
				}
				CheckPremiumSuccess(res);
			} else {
				CheckPremiumFailed("Failed to get response from BattlePal. Please try again!");
			}
		}
	}
}
