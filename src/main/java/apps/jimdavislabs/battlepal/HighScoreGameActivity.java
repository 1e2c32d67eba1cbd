/*
 * Shows a ranked list of high scores for one game, fetched from a server. onCreate reads the title
 * and game id from the launching intent, builds a progress dialog the user cannot cancel, and
 * starts a download; the reload button starts another one. DownloadData uses isLoading so only one
 * request runs at a time. The AsyncTask posts the session and game id as form fields and gathers
 * the response body into a string. Its onPostExecute then parses the JSON and calls DownloadSucces
 * or DownloadFailed on the UI thread; both close the dialog and clear the flag.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class HighScoreGameActivity extends Activity
{
	private ListView listView;
	private SharedPreferences prefs;
	private ProgressDialog pDialog;
	/**
	 * True from the start of a request until DownloadSucces or DownloadFailed runs, so repeated
	 * reload taps do not start overlapping requests.
	 */
	private boolean isLoading;
	/**
	 * Game id from the "gid" extra, 0 if the extra is absent; it is sent as the "game" form field.
	 */
	private int gid;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hs_game);
		
		Intent intent = getIntent();
		
		TextView title = (TextView) findViewById(R.id.hs_game_title);
		title.setText(intent.getStringExtra("gtitle"));
		
		listView = (ListView) findViewById(R.id.hs_game_listView);
		gid = intent.getIntExtra("gid", 0);
		
		prefs = getSharedPreferences("battlepal", MODE_PRIVATE);
		isLoading = false;
		
		Button btnReload = (Button) findViewById(R.id.hs_game_btnReload);
		btnReload.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DownloadData();
				}
			});
		
		// Built once and reused for every load; it must exist before the DownloadData call below,
		// which shows it.
		pDialog = new ProgressDialog(HighScoreGameActivity.this, 0);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading high scores...");
		
		DownloadData();
	}
	
	private void DownloadData()
	{
		if (!isLoading)
		{
			isLoading = true;
			pDialog.show();
			
			DownloadData task = new DownloadData();
			// The session is read from shared preferences, empty if none is saved; gid is
			// formatted as decimal text, so 7 becomes "7".
			task.execute(prefs.getString("battlepal_session", ""), String.format("%d", gid));
		}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute and swaps in a new adapter over the parsed list.
	 */
	private void DownloadSucces(ArrayList<HighScore> list)
	{
		System.out.println("Count: " + list.size());
		listView.setAdapter(new HighScoreRowAdapter(HighScoreGameActivity.this, list));
		pDialog.cancel();
		isLoading = false;
	}

	private void DownloadFailed()
	{
		Toast.makeText(HighScoreGameActivity.this, "Failed to get high scores. Check your internet connection and try again!", Toast.LENGTH_SHORT).show();
		pDialog.cancel();
		isLoading = false;
	}
	
	private class DownloadData extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			// If anything throws, the partial or empty text is returned; an empty string then
			// fails JSON parsing in onPostExecute, so network errors end in DownloadFailed.
			String result = "";
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URLHelper.URLGetHighscoreGame);
			
			try
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("session", params[0]));
				nameValuePairs.add(new BasicNameValuePair("game", params[1]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				//Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				
				InputStream inputStream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String temp;
				while (true)
				{
					temp = reader.readLine();
					if (temp == null) break;
					// Lines are joined with no separator, so line breaks in the body are dropped
					// before parsing.
					result += temp;
				}
				
			} catch (Exception ex)
			{
				System.out.println("DownloadData::doInBackground Exception: " + ex.toString());
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				JSONObject json = new JSONObject(result);
				// A nonzero errorcode shows the failure toast; a missing key throws and reaches
				// the same path through the outer catch.
				if (json.getInt("errorcode") == 0)
				{
					//success
					ArrayList<HighScore> list = new ArrayList<HighScore>();
					JSONArray array = json.getJSONArray("highscore");
					for (int i = 0; i < array.length(); i++)
					{
						// A malformed entry is logged by index and skipped, so the shown list can
						// be shorter than the array while the other scores still appear.
						try
						{
							list.add(new HighScore(array.getJSONObject(i)));
						} catch (Exception ex)
						{
							System.out.println("Failed to add score: " + i);
						}
					}
					DownloadSucces(list);
				} else
				{
					DownloadFailed();
				}
				
			} catch (Exception ex)
			{
				DownloadFailed();
			}
		}
		
	}
}
