/*
 * Shows a five-row menu of ways to pick an opponent and opens the matching picker activity for a
 * result, all under one request code. The Facebook row opens the friend list only when the
 * "battlepal_loggedin" preference is 2; otherwise a dialog offers to clear the stored Facebook
 * session and go back to login. When a picker returns a contact, it is stored through BPHelper,
 * and preference flags decide whether the parent tab host moves to tab 0 (a game is already
 * chosen) or tab 2 (pick a game next). Any other result clears the contact and both flags.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.ads.AdView;

import java.util.ArrayList;

public class MyPalsActivity extends Activity {
	
	private Context context;
	private ListView listView;
	/**
	 * One request code shared by every picker, so onActivityResult treats all their results the
	 * same way.
	 */
	private static final int PALS_CODE = 666;
	private MyPalsRowAdapter rowAdapter;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypals);
		
		// Premium users have the ad view removed from the layout.
		if (BPHelper.premium) {
			AdView adView = (AdView)findViewById(R.id.mypals_adview);
			adView.setVisibility(View.GONE);
		}
		
		context = this;
		prefs = this.getSharedPreferences("battlepal", Context.MODE_PRIVATE);
        
        listView = (ListView)findViewById(R.id.mypals_listView);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	      // Positions follow the order rows are added in Init, so reordering there changes
    	      // which activity each row opens.
    	      if (position == 0) {
    	    	  // Only the value 2 opens the friend list; 0 or any other value shows the login
    	    	  // prompt instead.
    	    	  if (prefs.getInt("battlepal_loggedin", 0) == 2) {
	    	    	  Intent intent = new Intent(context, FBFriendsActivity.class);
	          	   	  startActivityForResult(intent, PALS_CODE);
    	    	  } else {
    	    		  ShowFBLoginAlert();
    	    	  }
    	      } else if (position == 1) {
    	    	  Intent intent = new Intent(context, ContactsActivity.class);
          	   	  startActivityForResult(intent, PALS_CODE);
    	      } else if (position == 2) {
    	    	  Intent intent = new Intent(context, BattlepalsActivity.class);
          	   	  startActivityForResult(intent, PALS_CODE);
    	      } else if (position == 3) {
    	    	  Intent intent = new Intent(context, RndOpponentActivity.class);
          	   	  startActivityForResult(intent, PALS_CODE);
    	      } else if (position == 4) {
    	    	  Intent intent = new Intent(context, FindPlayerActivity.class);
          	   	  startActivityForResult(intent, PALS_CODE);
    	      }
    	    }
    	  });
        
		Init();
		
		Button btnCredits = (Button)findViewById(R.id.mypals_btnCredits);
		btnCredits.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(context, CreditsActivity.class);
      	   	startActivity(intent);
		    }
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // A cancelled picker, another request code or a null Intent all fall through to the reset
	    // branch below.
	    if (requestCode == PALS_CODE && resultCode == Activity.RESULT_OK && data != null) {
	    	  
	    	  // Get the contact
	   		  Contact contact = (Contact)data.getExtras().get("contact");
	    	  BPHelper.SetContact(contact);
	    	  
	    	  boolean game_selected = prefs.getBoolean("battlepal_game_selected", false);
	    	  // True means a game was already chosen, so this contact completes the setup and the
	    	  // flag is cleared so the next pick starts fresh.
	    	  if (game_selected) {
	    		  // Start Unity
				  SharedPreferences.Editor editor = prefs.edit();
	    		  editor.putBoolean("battlepal_start_unity", true);
	    		  editor.putBoolean("battlepal_game_selected", false);
	    		  editor.commit(); 
	    		  
	      		// getParent() must be the hosting TabActivity for this cast and tab switch to
	      		// work.
	      		TabActivity parent = (TabActivity) this.getParent();
	    		TabHost tabHost = parent.getTabHost();
	      	  	tabHost.setCurrentTab(0);
	    	  } else {
	    		  // Select game
	      		TabActivity parent = (TabActivity) this.getParent();
	    		TabHost tabHost = parent.getTabHost();
	      	  	// Tab 2 is where the game is chosen; the contact_selected flag marks that an
	      	  	// opponent is already waiting.
	      	  	tabHost.setCurrentTab(2);

				  SharedPreferences.Editor editor = prefs.edit();
	    		  editor.putBoolean("battlepal_contact_selected", true);
	    		  editor.commit(); 
	    	  }
	      } else {
	    	  // Resets the Contact
	    	  BPHelper.ResetContact();   
	    	  
    	  	  // Clearing both flags keeps an earlier opponent from starting a game after a
    	  	  // cancelled pick.
    	  	  SharedPreferences.Editor editor = prefs.edit();
    		  editor.putBoolean("battlepal_contact_selected", false);
    		  editor.putBoolean("battlepal_start_unity", false);
    		  editor.commit(); 
	      }
	}
	
	private void Init()
	{
       // Row order here defines the positions checked in the list click listener.
       ArrayList<NewChallengeItem> items = new ArrayList<NewChallengeItem>();
       items.add(new NewChallengeItem("Facebook", "Choose among your Facebook friends", R.drawable.icon_facebook));        
       items.add(new NewChallengeItem("Contacts", "Choose a person from your contact list", R.drawable.icon_address_book)); 
       items.add(new NewChallengeItem("BattlePals", "Choose among your BattlePal friends", R.drawable.icon_battlepals));   
       items.add(new NewChallengeItem("Random opponent", "Find an opponent automatically", R.drawable.icon_random)); 
       items.add(new NewChallengeItem("Find player", "Search by email address or username", R.drawable.icon_find)); 

       rowAdapter = new MyPalsRowAdapter(context, items);
       listView.setAdapter(rowAdapter);
	}
	
private void ShowFBLoginAlert() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setCancelable(false);
        build.setTitle("Facebook");
        build.setMessage("You need to login with Facebook. Login now?");
        build.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// "Yes" clears the stored Facebook session and returns to the login screen rather
				// than logging in here.
				Logout();
				dialog.dismiss();
			}
		});
        build.setNegativeButton("No", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = build.create();
        alert.show();
	}
	
	private void Logout()
    {
        SharedPreferences prefs = this.getSharedPreferences("battlepal", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Zeroing the login flag, token and expiry drops the saved session state.
        editor.putInt("battlepal_loggedin", 0);
        editor.putString("fb_access_token", null);
        editor.putLong("fb_access_expires", 0);
        editor.commit();

        Intent intent = new Intent(context, LoginActivity.class);
        startActivity(intent);
        // Closes this screen once login has been started.
        finish();
    }
}
