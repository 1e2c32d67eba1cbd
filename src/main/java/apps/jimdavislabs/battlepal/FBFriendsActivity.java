/*
 * Lets the user pick a Facebook friend and returns that friend to the calling activity as a
 * Contact in the result intent. GetFriends shows a blocking dialog. If the stored token is no
 * longer valid, it first extends it through FBExtendTooken, which saves the new token and expiry
 * before calling FBRequestFriends. The friends response is grouped into a TreeMap keyed by first
 * letter, so sections come out in key order. GotFriends then sorts each group and builds a
 * sectioned adapter. isLoading blocks overlapping loads, and either GotFriends or ShowError clears
 * it.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBFriendsActivity extends Activity {
	
	private Activity activity;
	private ListView listView;
	
	private boolean isLoading;
	/**
	 * Written by the request callback and read by GotFriends and GetContactItem. Both walk it in
	 * the same TreeMap key order, which keeps list positions and sections in step.
	 */
	private Map<String, ArrayList<Contact>> map;
	private SharedPreferences prefs;
	
	private Facebook fb;
    private AsyncFacebookRunner fbRunner;
	
    private ProgressDialog pDialog;   
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_fb_friends);
        
        prefs = getSharedPreferences("battlepal", MODE_PRIVATE);
        
        isLoading = false;
        map = new TreeMap<String, ArrayList<Contact>>();
        listView = (ListView)findViewById(R.id.fb_friends_listView);
        
        activity = this;
        
        pDialog = new ProgressDialog(this, 0);
        pDialog.setMessage("Loading facebook friends...");
        pDialog.setCancelable(false);
        
        fb = new Facebook("YOUR_FACEBOOK_APP_ID");
        fbRunner = new AsyncFacebookRunner(fb);
        
        String access_token = prefs.getString("fb_access_token", null);
        // Restores a token saved by FBExtendTooken, so a still-valid session skips the extension
        // step.
        if(access_token != null) fb.setAccessToken(access_token);
        
        long expires = prefs.getLong("fb_access_expires", 0);
        if(expires != 0) fb.setAccessExpires(expires);
        
        Button btnBack = (Button)findViewById(R.id.fb_friends_btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) { 				
				activity.finish();				
			}
		});
	        
        Button btnReload = (Button)findViewById(R.id.fb_friends_btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) { 				
				GetFriends(); 				
			}
		});
	        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				
				Contact contact = GetContactItem(pos);
				if(contact != null) {
					
					Intent returnIntent = new Intent();
					returnIntent.putExtra("contact", contact);
					setResult(Activity.RESULT_OK, returnIntent);            
            
					activity.finish();
					
				} else {
					System.out.println("Failed to get contact...");
				}
			}
		});
        
        GetFriends();
	}
	
	// Maps a list position to a contact; each section header takes one position
	private Contact GetContactItem(int pos) {
		
		// Example: with sections A=[x,y] and B=[z], position 0 is header A, 1 is x, 2 is y, 3 is
		// header B and 4 is z. Header positions fall through and return null.
		int count = 1;
		for (Map.Entry<String, ArrayList<Contact>> section : map.entrySet()) {
	    
			for (Contact contact : section.getValue()) {
				 if(count == pos) {
	      			    	
					 return contact;
				 }
	      		 
				 count++;
	    	}
			
			// Skips the slot taken by the next section's header.
			count++;
		}
		
		return null;		
	}
	
	private void ShowError(String error) {
		// The message is not displayed; only the loading state and the dialog are reset, so Reload
		// can be pressed again.
		isLoading = false;
		pDialog.cancel();
	}
	
	private void GetFriends() {
		
		if(!isLoading) {
			isLoading = true;
			pDialog.show();
		
			if(!fb.isSessionValid()) {
				FBExtendTooken();			
			} else {  
				FBRequestFriends();
			}
		}
	}
	
	private void GotFriends() {
		
		CategoryListAdapter adapter = new CategoryListAdapter(this);
		
		for (Map.Entry<String, ArrayList<Contact>> entry : map.entrySet()) {
		    
			// Sorts by last name within each group, while the group itself is chosen from the
			// first name.
			Collections.sort(entry.getValue(), new Comparator<Contact>() {
		        public int compare(Contact lhs, Contact rhs) {
		             return lhs.getLname().compareTo(rhs.getLname());
		        }
		   });	
			
			
			adapter.addSection(entry.getKey(), new FBFriendsRowAdapter(this, entry.getValue()));		
		}
	
		listView.setAdapter(adapter);
		isLoading = false;
		pDialog.cancel();
	}

	private void FBRequestFriends() {
		
		fbRunner.request("me/friends", new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
		
				JSONObject jsonObject;
				try {
					
					jsonObject = new JSONObject(response);
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					
					// Cleared only after the response parses and has a data array, so a failed
					// parse leaves the previous map in place.
					map.clear();
					for(int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject friend = jsonArray.getJSONObject(i);
						// Names are split on single spaces. One-word entries are skipped and
						// middle words are dropped; for example, "Ann Marie Lee" gives first name
						// Ann and last name Lee.
						String[] name = friend.getString("name").split(" ");
						if(name.length < 2) {
							continue;
						}
						
						Contact contact = new Contact(name[0], name[name.length-1], friend.getLong("id")); 
						// The key is the first character of the first name as given, so "anna" and
						// "Anna" land in different sections.
						String letter = contact.getFname().substring(0, 1); // get letter
								
						if(!map.containsKey(letter)) {
							map.put(letter, new ArrayList<Contact>());
						}
						 
						ArrayList<Contact> list = map.get(letter);
						list.add(contact);
					}
				
					// The request callback runs off the UI thread, so the adapter work is posted
					// back to it.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GotFriends();
						}
					}); 
					
					return;
					
				} catch (Exception e) { ShowError("Failed to parse friends...");
				}
			}
			
			@Override
			public void onIOException(IOException e, Object state) {
				ShowError("FBRequestFriends::onIOException");
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				ShowError("FBRequestFriends::onFileNotFoundException");
			}
			
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
				ShowError("FBRequestFriends::onMalformedURLException");
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				ShowError("FBRequestFriends::onFacebookError");
			}           
        });    
        
	}
	
	private void FBExtendTooken() {
		
    	fb.extendAccessToken(this, new Facebook.ServiceListener() {
			@Override
			public void onComplete(Bundle values) {
				
				// The token and expiry are saved before requesting friends so the next onCreate
				// can restore them.
				SharedPreferences.Editor editor = prefs.edit();
		    	editor.putString("fb_access_token", fb.getAccessToken());
	    		editor.putLong("fb_access_expires", fb.getAccessExpires());
	    		editor.commit();
	    		
	    		FBRequestFriends();
			}
			
			@Override
			public void onFacebookError(FacebookError error) {
				ShowError("FBExtendTooken::onFacebookError");
			}
			
			@Override
			public void onError(Error e) {
				ShowError("FBExtendTooken::onError");
			}
    	});
    }
}
