/*
 * Shows three high score lists from a single download: pals (friends' scores), overall scores, and
 * games that have their own tables. Three buttons switch between them through currentBtn. The
 * download posts the stored session and fills the lists in place. It runs from the reload button,
 * or on resume when the "battlepal_reload_hs" preference is true. A successful download clears
 * that flag. Tapping a game opens its high score screen. Tapping a pal other than yourself picks
 * them as a contact and switches tab. GamesActivity later reads the contact_selected flag.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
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

public class HighScoreActivity extends Activity {

	/**
	 * Copy of the "battlepal_reload_hs" flag read in onResume.
	 */
	private boolean loadData;
	private SharedPreferences prefs;
	/**
	 * Callers set this to true before DownloadData; DownloadSuccess and DownloadFailed reset it.
	 */
	private boolean isLoading;
	private Context context;
	/**
	 * Friends' scores, sorted highest first after each download.
	 */
	private ArrayList<HighScore> pals;
	/**
	 * Overall scores, kept in server order.
	 */
	private ArrayList<HighScore> highScores;
	private ArrayList<HighScoreGame> games;
	private ListView listView;
	private TextView palsText;
	private ProgressDialog pDialog;
	/**
	 * Which list is showing: 1 pals, 2 overall, 3 games.
	 */
	private int currentBtn;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hs);

		if(BPHelper.premium) {
			AdView adView = (AdView)this.findViewById(R.id.hs_adview);
			adView.setVisibility(View.GONE);
		}
		
		context = this;
		currentBtn = 1;
		isLoading = false;

		prefs = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		listView = (ListView)findViewById(R.id.hs_listView);
		palsText = (TextView)findViewById(R.id.hs_pals_text);
		
		highScores = new ArrayList<HighScore>();
		pals = new ArrayList<HighScore>();
		games = new ArrayList<HighScoreGame>();
        
        pDialog = new ProgressDialog(this, 0);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading high scores...");
		
		Button reloadHS = (Button)findViewById(R.id.hs_btnReload);
    	reloadHS.setOnClickListener(new View.OnClickListener() {    		
    		@Override
    		public void onClick(View v) {
    			// Unlike GamesActivity, the guard sits here in the caller, because DownloadData
    			// itself does not check isLoading.
    			if(!isLoading) {
    				isLoading = true;    			
    				DownloadData();
    			}
    		}
    	});
    	
    	Button creditButton = (Button)findViewById(R.id.hs_btnCredits);
		creditButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent nextScreen = new Intent(context, CreditsActivity.class);
	    		startActivity(nextScreen);				
			}
		});
		
		Button addContactsButton = (Button)findViewById(R.id.hs_btnAdd);
		addContactsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				TabActivity tabs = (TabActivity)getParent();
				TabHost tabHost = tabs.getTabHost();
				tabHost.setCurrentTab(1);								
			}
		});
		
		final Button btnPals = (Button)findViewById(R.id.hs_btnLeft);
		final Button btnOverall = (Button)findViewById(R.id.hs_btnMiddle);
		final Button btnGames = (Button)findViewById(R.id.hs_btnRight);
		
		btnPals.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				btnPals.setBackgroundResource(R.drawable.btn_hs_1_active);
				btnOverall.setBackgroundResource(R.drawable.btn_hs_2_inactive);
				btnGames.setBackgroundResource(R.drawable.btn_hs_3_inactive);
				// Tapping the active button again only refreshes backgrounds and does not rebuild
				// the adapter.
				if(currentBtn != 1) {
					currentBtn = 1;
					// The pals label shows only with the pals list.
					palsText.setVisibility(View.VISIBLE);
					LoadListView();
				}
			}
		});
		
		btnOverall.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				btnPals.setBackgroundResource(R.drawable.btn_hs_1_inactive);
				btnOverall.setBackgroundResource(R.drawable.btn_hs_2_active);
				btnGames.setBackgroundResource(R.drawable.btn_hs_3_inactive);
				if(currentBtn != 2) {
					currentBtn = 2;
					palsText.setVisibility(View.GONE);
					LoadListView();
				}
			}
		});
		
		btnGames.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				btnPals.setBackgroundResource(R.drawable.btn_hs_1_inactive);
				btnOverall.setBackgroundResource(R.drawable.btn_hs_2_inactive);
				btnGames.setBackgroundResource(R.drawable.btn_hs_3_active);
				if(currentBtn != 3) {
					currentBtn = 3;
					palsText.setVisibility(View.GONE);
					LoadListView();
				}
			}
		});
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				// Uses pos directly as an index into the list LoadListView gave the adapter. Taps
				// on the overall list (currentBtn 2) do nothing.
				if(currentBtn == 3) {
					HighScoreGame item = games.get(pos);
					System.out.println("Load game high scores: " + item.GetTitle());
					
					Intent i = new Intent(context, HighScoreGameActivity.class);
					i.putExtra("gid", item.GetGid());
					i.putExtra("gtitle", item.GetTitle());
					startActivity(i);
					
				} else if(currentBtn == 1) { //challenge pal		
					HighScore item = pals.get(pos);
					ChallengePal(item);
				}
				
			}
		});
	}//end create()
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Nothing is fetched in onCreate; the first load depends on this flag being true when the
		// screen resumes.
		loadData = prefs.getBoolean("battlepal_reload_hs", false);
        if(loadData && !isLoading) {
        	isLoading = true;
			DownloadData();
		}
	}
	
	/**
	 * Compares the pal's id with the saved "battlepal_userid" (0 if unset) so the user cannot pick
	 * themselves. Otherwise the pal becomes the contact with an empty second field, tab 2 is
	 * shown, and contact_selected is set. That flag makes GamesActivity start the game right away
	 * instead of opening GameActivity.
	 */
	private void ChallengePal(HighScore hs) {
		int userId = prefs.getInt("battlepal_userid", 0);
		
		if(userId == hs.UserID()) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Error");
			alertBuilder.setMessage("You can't challenge yourself!");
			alertBuilder.setCancelable(true);
			alertBuilder.setNegativeButton("Close", null);
				
			AlertDialog alert = alertBuilder.create();
			alert.show();
			
		} else {
			BPHelper.SetContact(new Contact(hs.Name(), "", hs.UserID()));
			
			TabActivity tabs = (TabActivity)getParent();
			TabHost tabHost = tabs.getTabHost();
			tabHost.setCurrentTab(2);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("battlepal_contact_selected", true);
			editor.commit();
		}
	}
	
	/**
	 * Builds a new adapter over the list for currentBtn. Any other value than 1 or 2 shows games.
	 */
	private void LoadListView() {
		if(currentBtn == 1) {
			HighScoreRowAdapter adapter = new HighScoreRowAdapter(this, pals);
			listView.setAdapter(adapter);
		} else if(currentBtn == 2) {
			HighScoreRowAdapter adapter = new HighScoreRowAdapter(this, highScores);
			listView.setAdapter(adapter);
		} else {
			HighScoreGameRowAdapter adapter = new HighScoreGameRowAdapter(this, games);
			listView.setAdapter(adapter);
		}
	}
	
	private void DownloadSuccess() {
		pDialog.cancel();
		isLoading = false;
		
		SharedPreferences.Editor editor = prefs.edit();
		// Cleared so later resumes don't download again until something sets the flag.
		editor.putBoolean("battlepal_reload_hs", false);
		editor.commit();
		
		LoadListView();
	}
	
	private void DownloadFailed() {
		pDialog.cancel();
		Toast.makeText(this, "Failed to get high scores. Check your internet connection and try again!", Toast.LENGTH_SHORT).show();
		
		isLoading = false;
	}
	
	/**
	 * Shows the dialog and starts the task; the caller must already have set isLoading.
	 */
	private void DownloadData() {
		pDialog.show();
        DownloadData data = new DownloadData();
        data.execute(prefs.getString("battlepal_session", ""));
	}
	
	/****************************************************
	 * DownloadData
	 ***************************************************/
	private class DownloadData extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
						
			// Any network or read error is only logged, and an empty string is returned. Parsing
			// it in onPostExecute then fails and calls DownloadFailed.
			String resp = "";
			HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(URLHelper.URLGetHighscore);		        
		        
	        try {
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	            nameValuePairs.add(new BasicNameValuePair("session", params[0]));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));	            
		            
		        HttpResponse response = httpclient.execute(httppost);
        	    InputStream is = response.getEntity().getContent();
        	    BufferedReader br = new BufferedReader(new InputStreamReader(is));		            
        	    String s = "";
        	    while((s = br.readLine()) != null) {
		            resp += s;
	            }
				
			} catch (Exception ex) {
				System.out.println("DownloadData::doInBackground Exception: " + ex.toString());
			}			
						
			return resp;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject obj = new JSONObject(result);
				int errorcode = obj.getInt("errorcode");
				
				if(errorcode == 0) {
					// All three lists are cleared only after errorcode 0.
					highScores.clear();
					pals.clear();
					games.clear();
					
					JSONArray list = obj.getJSONArray("highscore");					
					for(int i = 0; i < list.length(); i++) {
						JSONObject temp = list.getJSONObject(i);
						// A bad entry is logged and skipped, so one malformed record drops just
						// that row. A missing array key fails the whole download.
						try {
							highScores.add(new HighScore(temp));		
						} catch (Exception e) {
							System.out.println("Failed to add highscore: " + i);
						}						
					}
					
					list = obj.getJSONArray("friends");
					for(int i = 0; i < list.length(); i++) {
						JSONObject temp = list.getJSONObject(i);
						try {
							pals.add(new HighScore(temp));		
						} catch (Exception e) {
							System.out.println("Failed to add pal: " + i);
						}						
					}					
					// Uses HighScore.compareTo, so the pal with the most points is at index 0.
					Collections.sort(pals);
					
					list = obj.getJSONArray("games");
					for(int i = 0; i < list.length(); i++) {
						JSONObject temp = list.getJSONObject(i);
						try {
							games.add(new HighScoreGame(temp));		
						} catch (Exception e) {
							System.out.println("Failed to add game: " + i);
						}						
					}
			        
					DownloadSuccess();
					
				} else {
					DownloadFailed();
				}
				
			} catch (Exception ex) {
				System.out.println("DownloadData::onPostExecute Exception: " + ex.toString());
				DownloadFailed();
			}			
		}		
	}//end class
	

}
