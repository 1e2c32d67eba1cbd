/*
 * Fetches the game catalogue from the server with the stored session, groups the games by category
 * and shows them as a sectioned list. The isLoading flag and a non-cancelable progress dialog keep
 * downloads to one at a time. The background task rebuilds map and keys in onPostExecute on the UI
 * thread, then calls DownloadSuccess or DownloadFailed. Tapping a game stores it in BPHelper. If
 * no contact is chosen yet, it opens GameActivity for result under request code 100. Otherwise
 * StartUnity switches to the first tab. Shared preference flags carry the selection state between
 * tabs.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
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
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GamesActivity extends Activity {
	
	private Context context;
	private ListView listView;
	/**
	 * Maps each category name to its games, in the order the server sent them. The key order here
	 * is not used for display; keys decides that.
	 */
	private Map<String,ArrayList<Game>> map;
	/**
	 * Category names in display order, sorted descending ignoring case. GetGameItem walks this
	 * same order to turn a list position back into a game.
	 */
	private ArrayList<String> keys;
	private ProgressDialog pDialog;
	/**
	 * Set while a download is running so that reload taps during it are ignored.
	 */
	private boolean isLoading;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_games);
		
		if(BPHelper.premium) {
			AdView adView = (AdView)this.findViewById(R.id.games_adview);
			adView.setVisibility(View.GONE);
		}
		
		context = this;
		listView = (ListView)findViewById(R.id.games_listView);
		isLoading = false;
		prefs = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		map = new TreeMap<String,ArrayList<Game>>();
		keys = new ArrayList<String>();
		
		pDialog = new ProgressDialog(this, 0);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading games...");
		
		Button reloadButton = (Button)findViewById(R.id.games_btnReload);
		reloadButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				DownloadGames();				
			}
		});
		
		Button creditButton = (Button)findViewById(R.id.games_btnCredits);
		creditButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent nextScreen = new Intent(context, CreditsActivity.class);
	    		startActivity(nextScreen);				
			}
		});
		
		Button addContactsButton = (Button)findViewById(R.id.games_btnAdd);
		addContactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes this activity is hosted inside a TabActivity. Tab index 1 is the
				// contacts tab that the add button and a successful GameActivity result both
				// switch to.
				TabActivity tabs = (TabActivity)getParent();
				TabHost tabHost = tabs.getTabHost();
				tabHost.setCurrentTab(1);								
			}
		});
		
		Button buyCreditsButton = (Button)findViewById(R.id.games_btnBuyCredits);
		buyCreditsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent nextScreen = new Intent(context, CreditsActivity.class);
	    		startActivity(nextScreen);				
			}
		});
              
        // Loads the catalogue once on creation. After that, only the reload button fetches it
        // again.
        DownloadGames();        
	}//end onCreate
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 100 is the request code used when GameActivity is launched from the list.
		if(requestCode == 100) {
			if(resultCode == RESULT_CANCELED) {
				// Back from the game page undoes the tap: the game chosen in BPHelper is reset and
				// the selected flag cleared.
				BPHelper.ResetGame();
				prefs.edit().putBoolean("battlepal_game_selected", false).commit();
			} 
			else if (resultCode == RESULT_OK) {
				//move to contacts tab
				TabActivity tabs = (TabActivity)getParent();
				TabHost tabHost = tabs.getTabHost();
				tabHost.setCurrentTab(1);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("battlepal_game_selected", true);
				editor.commit();
			}
		}				
	}
	
	/**
	 * Runs when a contact was already picked before the game. It sets battlepal_start_unity,
	 * clears battlepal_contact_selected so the next game tap goes through GameActivity again, and
	 * switches to tab 0.
	 */
	private void StartUnity(Game game) {
		System.out.println("StartUnity with game: " + game.getTitle());
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("battlepal_start_unity", true);
		editor.putBoolean("battlepal_contact_selected", false);
		editor.commit();
		
		TabActivity tabs = (TabActivity)getParent();
		TabHost tabHost = tabs.getTabHost();
		tabHost.setCurrentTab(0);
	}
	
	private void DownloadGames() {
		// A second call while a download is in flight does nothing, so duplicate tasks never
		// overwrite map and keys at the same time.
		if(!isLoading) {
			isLoading = true;
			pDialog.show();
			
			DownloadData task = new DownloadData();
	        // Uses an empty session string when none has been saved.
	        task.execute(prefs.getString("battlepal_session", ""));
		}
	}
	
	private void DownloadSuccess() {
		// Adds one section per category in keys order, with a header row before its games.
		// GetGameItem depends on that layout.
		CategoryListAdapter listAdapter = new CategoryListAdapter(this);
		for(String key : keys) {
			listAdapter.addSection(key, new GamesRowAdapter(context, map.get(key)));
		}
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				//check that it's not a section header
				Game game = GetGameItem(position);
				if(game != null) {
					BPHelper.SetGame(game);
					
					// Set to true by HighScoreActivity.ChallengePal when a pal is challenged
					// first.
					boolean contactSelected = prefs.getBoolean("battlepal_contact_selected", false);
					
					if(!contactSelected) {
						Intent nextScreen = new Intent(context, GameActivity.class);
						nextScreen.putExtra("topbar_title", game.getTitle());
						nextScreen.putExtra("url", game.getLink());
			    		startActivityForResult(nextScreen, 100);
					} else {
						StartUnity(game);
					}
				}				
			}
		});
		
		isLoading = false;
		pDialog.cancel();
	}
	
	/**
	 * Converts a list position into a game by counting rows: position 0 is the first header, each
	 * game takes one row, and each later header takes one more. Example with A having 2 games and
	 * B having 1: rows are 0 header A, 1 and 2 for A's games, 3 header B, 4 B's game. Position 4
	 * returns B's game. Position 3 matches no counter value and returns null.
	 */
	private Game GetGameItem(int pos) {
		int counter = 1;
		for(String key : keys) {
			ArrayList<Game> games = map.get(key);
			for(Game game : games) {
				if(counter == pos) {
					return game;
				} else {
					counter++;
				}
			}
			counter++;//account for header
		}
		
		return null;
	}
	
	/**
	 * Leaves the old list on screen and clears isLoading so reload works again.
	 */
	private void DownloadFailed() {
		Toast.makeText(this, "Failed to get games. Check your internet connection and try again!", Toast.LENGTH_SHORT).show();
		isLoading = false;
		pDialog.cancel();
	}
	
	/****************************************************
	 * DownloadData
	 ***************************************************/
	private class DownloadData extends AsyncTask<String, Void, String> {
		/**
		 * Any network or read error is only logged, and an empty string is returned. Parsing that
		 * in onPostExecute throws, which routes to DownloadFailed.
		 */
		@Override
		protected String doInBackground(String... params) {
						
			String resp = "";
			HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(URLHelper.URLGetGames);		        
		        
	        try {
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	            // params[0] is the session string passed to execute().
	            nameValuePairs.add(new BasicNameValuePair("session", params[0]));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));	            
		            
		        HttpResponse response = httpclient.execute(httppost);
        	    InputStream is = response.getEntity().getContent();
        	    BufferedReader br = new BufferedReader(new InputStreamReader(is));		            
        	    String s = "";
        	    while((s = br.readLine()) != null) {
		            // Lines are joined without separators. The JSON parser does not need newlines.
		            resp += s;
	            }
				
			} catch (Exception ex) {
				System.out.println("GamesActivity::DownloadData::doInBackground Exception: " + ex.toString());
			}			
						
			return resp;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject obj = new JSONObject(result);
				// getInt throws when "errorcode" is missing, which also ends in DownloadFailed.
				int errorcode = obj.getInt("errorcode");				
				if(errorcode == 0) {
					// Cleared only after the server reports errorcode 0, so a rejected request
					// leaves the previous catalogue intact.
					map.clear();
					keys.clear();
					
					JSONArray array = obj.getJSONArray("games");
					Game temp = null;
					
					for(int i = 0; i < array.length(); i++) {
						temp = new Game(array.getJSONObject(i));
						
						// The first game seen for a category creates its list and its entry in
						// keys. Later games just append, so each category appears once.
						if(!keys.contains(temp.getCategory())) {
							map.put(temp.getCategory(), new ArrayList<Game>());
							keys.add(temp.getCategory());
						}
						
						map.get(temp.getCategory()).add(temp);						
					}
			
					Comparator comparator = new Comparator<String>() {
						@Override
						public int compare(String lhs, String rhs) {
							// Negating the comparison gives descending order, e.g. "Puzzle" sorts
							// before "Action".
							return lhs.compareToIgnoreCase(rhs) * -1;
						}				
					};
					
					Collections.sort(keys, comparator);
					
					DownloadSuccess();
				} else {
					DownloadFailed();
				}
				
			} catch (Exception e) {
				DownloadFailed();
			}
			
		}
	}//end class

}//end GamesActivity
