/*
 * Lets the player fetch a random opponent from the server by shaking the device, then hand that
 * opponent back to the activity that started this one. An accelerometer listener is registered
 * only between onStart and onStop, and each shake calls GetRandomOpponent. That method starts a
 * background POST carrying the stored session string, and the isLoading flag drops further shakes
 * until the request settles. The reply is parsed on the UI thread and routed to DownloadSuccess,
 * which shows the opponent and keeps it in contact, or to DownloadFailed, which hides the panel
 * and shows a toast. The challenge button returns contact as the "contact" extra with RESULT_OK.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RndOpponentActivity extends Activity
{
	// Private vars
	private SensorManager sensorManger;
	/**
	 * Detects shakes from accelerometer events and calls back onShake; it is registered in onStart
	 * and unregistered in onStop.
	 */
	private ShakeEventListener shakeListener;
	/**
	 * Set in GetRandomOpponent and cleared only by DownloadSuccess or DownloadFailed, so at most
	 * one DownloadData task is pending at a time.
	 */
	private boolean isLoading;
	/**
	 * Lets the anonymous click listeners reach the activity to call finish().
	 */
	private Activity activity;
	/**
	 * Shown for the whole request and cancelled by whichever of DownloadSuccess or DownloadFailed
	 * runs.
	 */
	private ProgressDialog pDialog;
	private TextView textViewNick;
	private TextView textViewEmail;
	private SharedPreferences prefs;
	/**
	 * Null until the first successful download; a later failed download hides the panel but leaves
	 * the previous opponent here.
	 */
	private Contact contact;
	/**
	 * Panel showing the opponent; hidden while loading or after a failure, made visible only on
	 * success.
	 */
	private RelativeLayout layoutPal;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rnd_opp);

		activity = this;
		isLoading = false;

		// Same preferences file other screens use; it is read here for "battlepal_session".
		prefs = getSharedPreferences("battlepal", MODE_PRIVATE);
		textViewEmail = (TextView)findViewById(R.id.rndOpp_email);
		textViewNick = (TextView)findViewById(R.id.rndOpp_nickname);
		layoutPal = (RelativeLayout)findViewById(R.id.rndOpp_mBar);
		
		pDialog = new ProgressDialog(this, 0);
		pDialog.setMessage("Loading random opponent...");
		// Non-cancelable, so the back key cannot dismiss the dialog while a request is still
		// running.
		pDialog.setCancelable(false);
		
		// Initialize the shake listener
		sensorManger = (SensorManager)getSystemService(SENSOR_SERVICE);
		shakeListener = new ShakeEventListener();
		// Each shake asks for a new opponent; shakes during a pending request are ignored by the
		// isLoading check in GetRandomOpponent.
		shakeListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
			@Override
			public void onShake()
			{
				System.out.println("Shake");
				GetRandomOpponent();
			}
		});
		
		Button btnChallenge = (Button)findViewById(R.id.rndOpp_btnChallenge);
		btnChallenge.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Does nothing until a download has succeeded at least once.
				if(contact != null)
				{
					Intent data = new Intent();
					data.putExtra("contact", contact);
					// The result must be set before finish() so the caller receives the contact.
					setResult(RESULT_OK, data);
					activity.finish();
				}
			}
		});
		
		Button btnBack = (Button)findViewById(R.id.rndOpp_btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// No result is set here, so the caller gets the default RESULT_CANCELED.
				activity.finish();
			}
		});
	}
	
	@Override
	protected void onStart()
	{
		// Listening only while the activity is started keeps shakes from triggering downloads in
		// the background.
		super.onStart();
		// Register shake listener; onStop unregisters it
		sensorManger.registerListener(shakeListener,
				sensorManger.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}
	
	@Override
	protected void onStop()
	{
		// Must mirror the registration in onStart, or the sensor keeps delivering events after the
		// screen is gone.
		sensorManger.unregisterListener(shakeListener);
		super.onStop();
	}
	
	/**
	 * Entry point for a fetch: the dialog is shown and the old opponent hidden before the task
	 * starts, so stale data is never visible during a load.
	 */
	private void GetRandomOpponent()
	{
		if(!isLoading)
		{
			isLoading = true;
			pDialog.show();
			layoutPal.setVisibility(View.GONE);
			DownloadData task = new DownloadData();
			// Passes the session, or "" when none is stored, as the single parameter that
			// doInBackground reads as params[0].
			task.execute(prefs.getString("battlepal_session", ""));
		}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute; replaces the shown opponent and the contact that
	 * the challenge button returns.
	 */
	private void DownloadSuccess(String nickname, String email, int bpid)
	{
		layoutPal.setVisibility(View.VISIBLE);
		// Update player data
		textViewEmail.setText(email);
		textViewNick.setText(nickname);
		contact = new Contact(nickname, email, bpid);
		pDialog.cancel();
		// Clearing the flag last re-enables shake requests only after the UI is updated.
		isLoading = false;
	}
	
	/**
	 * Shared outcome for a null reply, a nonzero errorcode or a malformed reply.
	 */
	private void DownloadFailed()
	{
		layoutPal.setVisibility(View.GONE);
		pDialog.cancel();
		isLoading = false;
		Toast.makeText(this, "Failed to get random opponent from BattlePal. Check your internet connection and try again!", Toast.LENGTH_SHORT).show();
	}
	
	// Asynch task to fetch a random opponent as JSON from the server
	private class DownloadData extends AsyncTask<String, Void, JSONObject>
	{
		/**
		 * Posts the session as a URL-encoded form field, reads the whole body and parses it as one
		 * JSON object; any network, read or parse exception is printed and turned into null.
		 */
		protected JSONObject doInBackground(String... params)
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URLHelper.URLRndOpponent);
			try {
				// Add data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("session", params[0]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				InputStream in = response.getEntity().getContent();
				BufferedReader buf = new BufferedReader(new InputStreamReader(in));
				StringBuilder sb = new StringBuilder();
				String s;
				while ((s = buf.readLine()) != null) {
					// readLine drops line breaks, so the body is joined into a single line before
					// parsing, which JSON tolerates.
					sb.append(s);
				}
				return new JSONObject(sb.toString());
			} catch (Exception e) {
				System.out.println("Failed to get data");
			}
			return null;
		}

		/**
		 * Runs on the UI thread; a missing key or a wrong type makes the JSON getters throw, and
		 * the catch routes that to DownloadFailed as well.
		 */
		protected void onPostExecute(JSONObject result)
		{
			try {
				if (result != null) {
					// Only errorcode 0 counts as success; for example {"errorcode":1} takes the
					// DownloadFailed branch.
					if(result.getInt("errorcode") == 0)
					{
						JSONObject data = result.getJSONObject("data");
						// The "data" object must hold bpname, bpemail and bpid, with bpid readable
						// as an int.
						DownloadSuccess(data.getString("bpname"), data.getString("bpemail"), data.getInt("bpid"));
					} else {
						DownloadFailed();
					}
				} else {
					DownloadFailed();
				}
			} catch (Exception e) {
				DownloadFailed();
			}
		}
	}
}
