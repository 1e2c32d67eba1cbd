/*
 * Searches the server for players matching typed text and returns the chosen player to the caller
 * as a Contact in the result intent. Both the keyboard action and the button go through
 * SearchForString. It hides the keyboard, enforces a three-character minimum and starts
 * DownloadData with the stored session. DownloadData posts both values and builds a Contact from
 * each entry in the players array. It then hands the list to DownloadSuccess, or calls
 * DownloadFailed on any error. An empty result offers to send an invite email. isSearching allows
 * one search at a time and is cleared on every path that ends a search.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

public class FindPlayerActivity extends Activity {

	private Activity activity;
	private Context context;
	private SharedPreferences prefs;
	private ListView listView;
	
	private EditText searchText;	
	private boolean isSearching;	
	private ProgressDialog pDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findplayer);
		
		context = this;
		isSearching = false;
		prefs = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		
		activity = this;
		pDialog = new ProgressDialog(this, 0);
        pDialog.setMessage("Searching for opponent...");
        pDialog.setCancelable(false);
		
		listView = (ListView)findViewById(R.id.findplayer_listView);
		searchText = (EditText)findViewById(R.id.findplayer_editText);
		searchText.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
	        public boolean onEditorAction(TextView v, int actionId,
	                KeyEvent event) {
	           
	            // A null event comes from a soft-keyboard action. Otherwise only key-up triggers a
	            // search, so one hardware Enter press does not search twice for its down and up
	            // events.
	            if(event == null || event.getAction() == KeyEvent.ACTION_UP) {
	                SearchForString(v.getText().toString());
	            }
	            // Returning true consumes the action in every case, including the ignored
	            // key-down.
	            return true;
	        }
		});
		
		Button btnSearch = (Button)findViewById(R.id.findplayer_btn);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchForString(searchText.getText().toString());
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
								
				Contact contact = (Contact)listView.getAdapter().getItem(pos);
				if(contact != null) {
					
					Intent returnIntent = new Intent();
					returnIntent.putExtra("contact", contact);
					setResult(Activity.RESULT_OK, returnIntent);            
           
					activity.finish();
					
				} else {
					System.out.println("Failed to get contact for pos: " + (pos + 1));
				}
			}
		});		
	}
	
	private void SearchForString(String text) {
		
		// While a search is in flight, further calls do nothing, including repeated Enter presses.
		if(!isSearching) {
			isSearching = true;
			
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    
			// Example: "ab" shows the toast and clears isSearching at once, while "abc" starts the
			// request.
			if(text.length() >= 3) {
				pDialog.show();
				
				DownloadData task = new DownloadData();
				// An empty session is sent when none is stored.
				task.execute(new String[] {prefs.getString("battlepal_session", ""), text});
			
				
			} else {
				Toast.makeText(this, "You need to enter at least 3 characters!",
					Toast.LENGTH_SHORT).show();
				isSearching = false;
			}
		}
	}
	
	private void ShowInviteAlert() {
		
		// Set up the Alert Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through Yes or No.
		builder.setCancelable(false);
		builder.setTitle("BattlePal");
		builder.setMessage("No players found, do you want to invite the palyer?");
		
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_SUBJECT, "BattlePal invite");
				email.putExtra(Intent.EXTRA_TEXT, "Join your friend and install BattlePal. Invite and challenge your friends and family to an exciting blend of fun games. Who will be the BattlePal amongst you and your friends? Bet Credits, Win Points - and climb the Leader boards! \n\nGames include Sea Battle, Rock-Paper-Scissors, Kung Fu Battle and Hang Man! More games are added all the time.... Join the FUN, join BattlePal NOW - click  http://www.game-download.example to install.\n\nBest Regards\nThe BattlePal Team");

				// restricts the chooser to email clients
				email.setType("message/rfc822");

				email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The chooser lets the user pick which email app sends the invite.
				startActivity(Intent.createChooser(email, "Select an email client: "));              

				dialog.dismiss();
			}
		});

	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	}

	private class DownloadData extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			
			HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(URLHelper.URLFindPlayer);
		    // Stays null on any network or JSON error, and onPostExecute reports that through
		    // DownloadFailed.
		    JSONObject json = null;
		    try {		        
		        List<NameValuePair> values = new ArrayList<NameValuePair>(2);
		        values.add(new BasicNameValuePair("session", params[0]));
		        values.add(new BasicNameValuePair("text", params[1]));
		        httppost.setEntity(new UrlEncodedFormEntity(values));

		        HttpResponse response = httpclient.execute(httppost);
		        InputStream inputStream = response.getEntity().getContent();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		        StringBuilder result = new StringBuilder();
		        String line; 
		        while ((line = reader.readLine()) != null) {
		            result.append(line);
		        }			        
		        json = new JSONObject(result.toString());
		        	        
		    } catch (Exception ex) {}
	
		    return json;
		}	
		
		@Override
		protected void onPostExecute(JSONObject json) {
			
			try {
				
				// errorcode 0 means success; any other code or a missing field counts as a
				// failure.
				if(json != null && json.getInt("errorcode") == 0) {
					
					ArrayList<Contact> list = new ArrayList<Contact>();
					JSONArray players = json.getJSONArray("players");
					for (int i = 0; i < players.length(); i++) {
						
						JSONObject player = players.getJSONObject(i);			
						// Each player needs bpname, bpemail and an integer bpid. One bad entry
						// throws and fails the whole search.
						list.add(new Contact(player.getString("bpname"),
								player.getString("bpemail"), player.getInt("bpid")));
					}
					DownloadSuccess(list);
					
				} else {
					DownloadFailed();
				}
				
			} catch (Exception e) {
				DownloadFailed();
			}
		}
	}
	
	private void DownloadSuccess(ArrayList<Contact> list) {
		
		// The adapter is replaced even when the list is empty, which clears the results of any
		// earlier search.
		listView.setAdapter(new ContactRowAdapter(context, list));
		isSearching = false;
		pDialog.cancel();
		
		// An empty list is a successful search with no matches, so the invite offer appears
		// instead of the error toast.
		if(list.size() == 0) {
			ShowInviteAlert();
		}
		
	}
	
	
	private void DownloadFailed() {
		isSearching = false;
		pDialog.cancel();
		
		Toast.makeText(this, "Failed to search for opponent. Check your internet connection and try again!",
				Toast.LENGTH_SHORT).show();
	}
}
