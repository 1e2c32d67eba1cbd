/*
 * Shows the user's challenge list in a tab, downloads it from the BattlePal server with the stored
 * session string, and groups it into sections. It also runs the challenge flow around that list.
 * Tapping a row opens ChallengeActivity. Its result, or a pending start flag in preferences, leads
 * to writing a challenge XML file and launching UnityActivity, sometimes after an interstitial ad
 * whose dismissal callback does the launch. When the game returns OK, the file is uploaded, and
 * the server's JSON reply picks one follow-up: a Facebook post, an SMS invite, a text message or
 * an ad. The flags isLoading, loadedAd, startUnity and showAd are shared by these callbacks and
 * the two background tasks.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.format.Time;
import android.util.Xml;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the listener for its own interstitial ad, so the ad callbacks below decide
 * whether a deferred game launch or a deferred ad display happens.
 */
public class ChallengesActivity extends Activity implements AdListener{
    
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell a result from
	 * the challenge detail screen apart from a result from the game.
	 */
	private static final int CHALLENGE_CODE = 100;
	private static final int UNITY_CODE = 101;
	private Context 					context;
	/**
	 * Guards GetChallenges so only one download runs at a time; it is set before the task starts
	 * and cleared in both DownloadSuccess and DownloadFailed.
	 */
	private boolean 					isLoading;
	private ListView 					listView;
	private TextView 					statusText;
	private RelativeLayout 				guide;
	private RelativeLayout 				layoutMain;
	private ProgressDialog 				pDialog;
	private SharedPreferences 			prefs;
	/**
	 * Read from "battlepal_reload_challenges" on each resume; true triggers a download, and
	 * DownloadSuccess writes the preference back as false.
	 */
	private boolean 					loadData;
	/**
	 * One handler is reused across downloads: Xml.parse fills it on the background thread, and the
	 * section map, credits and row lookup read from it afterwards on the UI thread.
	 */
	private ChallengeFeedHandler 		feedHandler;
	/**
	 * Set just before the interstitial is shown, so that onDismissScreen launches UnityActivity
	 * instead of loading a new ad.
	 */
	private boolean						startUnity;
	private InterstitialAd				banner;
	/**
	 * True only after onReceiveAd for the current InterstitialAd; InitBanner and a failed load
	 * both reset it to false.
	 */
	private boolean						loadedAd;
	/**
	 * Records that UpdateChallengeSuccess wanted an ad that had not finished loading, so
	 * onReceiveAd shows it as soon as it arrives.
	 */
	private boolean						showAd;
	
	/**
	 * Shows the ad at once if a show was requested while it was still loading; showAd is cleared
	 * first so that a later load does not show it again.
	 */
	public void onReceiveAd(Ad arg0) {
		System.out.println("ChallengesActivity::onReceiveAd");
		loadedAd = true;
		if(showAd){
			showAd = false;
			banner.show();
		}
	}
	
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		System.out.println("ChallengesActivity::onFailedToReceiveAd: " + arg1.toString());
		loadedAd = false;
	}
	
	/**
	 * Dismissal is the hand-off point. If the ad was shown ahead of a game, the game starts now;
	 * otherwise a new ad is requested, because the shown interstitial is not shown again.
	 */
	public void onDismissScreen(Ad arg0) {
		if(startUnity){
			Intent intent = new Intent(this, UnityActivity.class);
			startActivityForResult(intent, UNITY_CODE);
		}else{
			InitBanner();
		}
	}
	
	public void onLeaveApplication(Ad arg0) {
		
	}
	
	public void onPresentScreen(Ad arg0) {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		
		// Picks one of three layouts by display width in pixels: for example, 320 gives
		// activity_challenges, 480 gives activity_challenges_l and 720 gives
		// activity_challenges_hd.
		if(width < 400 && width >= 0){
			setContentView(R.layout.activity_challenges);
		}else if(width < 600 && width >= 400){
			setContentView(R.layout.activity_challenges_l);
		}else{
			setContentView(R.layout.activity_challenges_hd);
		}
	    
	    context = this;
	    startUnity = false;
	    showAd = false;
		guide = (RelativeLayout)findViewById(R.id.challenges_guide);
		layoutMain = (RelativeLayout)findViewById(R.id.challenges_main);
		// One dialog serves both loading and saving. It cannot be cancelled by the user, so it
		// stays up until the success or failure code closes it.
		pDialog = new ProgressDialog(this,0);
	    pDialog.setMessage("Loading challenges...");
	    pDialog.setCancelable(false);
	    listView = (ListView)findViewById(R.id.tab_challenge_listView);
	    isLoading = false;
	    prefs = getSharedPreferences("battlepal", MODE_PRIVATE);
	    feedHandler = new ChallengeFeedHandler();
	    statusText = (TextView)findViewById(R.id.challenges_statusText);
	    loadedAd = false;
	    
	    // Premium users get no interstitial, and the embedded AdView is hidden.
	    if(BPHelper.premium == false){
		    InitBanner();
	    }else{
	    	((AdView)findViewById(R.id.tab_challenge_adview)).setVisibility(View.GONE);
	    }
		
	    Button btnReload = (Button)findViewById(R.id.btnReload);
	    btnReload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(!isLoading){
					GetChallenges();
				}
			}
		});
	    
	    Button btnCredits = (Button)findViewById(R.id.btnCredits);
	    btnCredits.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,CreditsActivity.class);
				startActivity(intent);
			}
		});
	    
	    Button btnAdd = (Button)findViewById(R.id.btnAdd);
	    btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cast requires this activity to run as a tab inside a TabActivity; tab 1 is
				// where a new challenge is added.
				TabActivity parent = (TabActivity)getParent();
				parent.getTabHost().setCurrentTab(1);
			}
		});
	    
	    Button btnGo = (Button)findViewById(R.id.challenges_btnGo);
	    btnGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Turns the guide off for good in preferences before switching tabs, so the next
				// onResume shows the main layout.
				SharedPreferences.Editor editor = prefs.edit();
	    		editor.putBoolean("battlepal_show_guide", false);
	    		editor.commit();
				TabActivity parent = (TabActivity)getParent();
				parent.getTabHost().setCurrentTab(1);
			}
		});
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long arg3) {
				// pos is the flat position across all sections, resolved by
				// feedHandler.GetListItem; items with status 5 do not open.
				ChallengeItem item = feedHandler.GetListItem(pos);
				if(item.Status() != 5){
					ShowChallenge(item);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The checks run in order: while the guide is visible nothing else happens; otherwise a
		// pending game start wins over a pending reload.
		loadData = prefs.getBoolean("battlepal_reload_challenges", false);
		final boolean showGuide = prefs.getBoolean("battlepal_show_guide", true);
		final boolean bpStartUnity = prefs.getBoolean("battlepal_start_unity", false);
		System.out.println("Start unity: " + bpStartUnity);
    	
		if(showGuide == true){
			guide.setVisibility(View.VISIBLE);
			layoutMain.setVisibility(View.GONE);
		}else{
			guide.setVisibility(View.GONE);
			layoutMain.setVisibility(View.VISIBLE);
			if(bpStartUnity == true){
				// StartUnity clears the preference first, so coming back to this tab does not
				// start a second game.
				StartUnity();
			}else{
				if(loadData == true && isLoading == false){
					GetChallenges();
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// btnType 1 carries finished XML in the "xml" extra. btnType 2 carries a ChallengeItem for
		// a rematch, and a new challenge XML is built from it. Any other value does nothing,
		// including -1 when no intent came back.
		if(requestCode == CHALLENGE_CODE && resultCode == RESULT_OK){
			int btnType = -1;
			if(data != null){
				btnType = data.getIntExtra("btnType", 0);
			}
			if(btnType == 1){
				XMLWriter xmlWriter = new XMLWriter(data.getStringExtra("xml"));
				boolean savedFile = xmlWriter.SaveXMLToFile();
				System.out.println("Saved file: " + savedFile);
				if(savedFile){
					// With an ad loaded, the ad is shown and onDismissScreen starts the game;
					// otherwise the game starts directly.
					if(loadedAd){
						startUnity = true;
						banner.show();
					}else{
						Intent intent = new Intent(this,UnityActivity.class);
						startActivityForResult(intent, UNITY_CODE);
					}
				}else{
					System.out.println("Failed to save xml...");
				}
			}else if(btnType == 2){
				ChallengeItem item = (ChallengeItem)data.getExtras().get("challenge");
				XMLWriter xmlWriter = new XMLWriter();
				xmlWriter.NewChallenge(item);
				System.out.println("Battle Again: " + xmlWriter.GetXML());
				boolean savedFile = xmlWriter.SaveXMLToFile();
				if(savedFile){
					if(loadedAd){
						startUnity = true;
						banner.show();
					}else{
						Intent intent = new Intent(this,UnityActivity.class);
						startActivityForResult(intent, UNITY_CODE);
					}
				}else{
					System.out.println("Failed to save xml...");
				}
			}
		}else if(requestCode == UNITY_CODE && resultCode == RESULT_OK){
			if(BPHelper.premium == false){
				InitBanner();
			}
			startUnity = false;
			UpdateChallengeXML();
		}
	}
	
	/**
	 * Replaces the interstitial with a new one and starts loading it; loadedAd stays false until
	 * onReceiveAd fires for it.
	 */
	private void InitBanner(){
		loadedAd = false;
    	banner = new InterstitialAd(this, "YOUR_ADMOB_PUBLISHER_ID");
		AdRequest req = new AdRequest();
		banner.loadAd(req);
		banner.setAdListener(this);
	}
	
	/**
	 * Builds a new challenge from the game and contact selected through BPHelper, plus the stored
	 * user id and nick (0 and "BattlePal" when unset). It saves the file and launches the game in
	 * the same way as onActivityResult.
	 */
	private void StartUnity(){
		prefs.edit().putBoolean("battlepal_start_unity", false).commit();
		String nick = prefs.getString("battlepal_nick", "BattlePal");
		int bpId = prefs.getInt("battlepal_userid", 0);
		Game game = BPHelper.GetGame();
		Contact contact = BPHelper.GetContact();
		XMLWriter xmlWriter = new XMLWriter();
		xmlWriter.NewChallenge(game, contact,bpId,nick);
		boolean savedFile = xmlWriter.SaveXMLToFile();
		if(savedFile){
			if(loadedAd){ //If not loaded just start unity.
				startUnity = true;
				banner.show();
			}else{
				Intent intent = new Intent(this,UnityActivity.class);
				startActivityForResult(intent, UNITY_CODE);
			}
		}else{
			System.out.println("Failed to save xml...");
		}
	}
	
	/**
	 * Uploads the file at XMLWriter's path together with the session and the opponent's Facebook
	 * id and phone; with no selected contact, both are sent as empty strings. The dialog stays up
	 * until UpdateChallenge's onPostExecute calls the success or failure method.
	 */
	private void UpdateChallengeXML(){
		System.out.println("ChallengesActivity::UpdateChallengeXML");
		XMLWriter xmlWriter = new XMLWriter();
		pDialog.setMessage("Saving challenge...");
		pDialog.show();
		Contact contact = BPHelper.GetContact();
		UpdateChallenge task = new UpdateChallenge();
		if(contact != null){
			task.execute(prefs.getString("battlepal_session", ""),String.valueOf(contact.getFbid()),contact.getMobile(),xmlWriter.GetFilePath());
		}else{
			task.execute(prefs.getString("battlepal_session", ""),"","",xmlWriter.GetFilePath());
		}
	}
	
	/**
	 * Restores the stored token and expiry before checking the session. Without a valid session it
	 * reports failure and sends no request; otherwise it posts the message and a link to the given
	 * id's feed.
	 */
	private void PostToFacebook(String fbId,String text){
		Facebook fb = new Facebook("YOUR_FACEBOOK_APP_ID");

		String fbToken = prefs.getString("fb_access_token", null);
		
		if(fbToken != null){
			fb.setAccessToken(fbToken);
		}
		
		long fbExpires = prefs.getLong("fb_access_expires", 0);
		
		if (fbExpires != 0) {
			fb.setAccessExpires(fbExpires);
		}
		
		AsyncFacebookRunner fbRunner = new AsyncFacebookRunner(fb);
		
		if(fb.isSessionValid()){
			System.out.println("Facebook is valid...");
			Bundle params = new Bundle();
			params.putString("message", text);
			params.putString("link", "http://www.duelbuddy.example");
			fbRunner.request(fbId + "/feed", params, "POST", new AsyncFacebookRunner.RequestListener() {
				
				public void onComplete(String response, Object state) {
					ShowFacebookError("Message posted on Facebook");
				}
				
				public void onIOException(IOException e, Object arg1) {
					ShowFacebookError("Failed to post message to Facebook");
				}
				
				public void onFileNotFoundException(FileNotFoundException e, Object arg1) {
					ShowFacebookError("Failed to post message to Facebook");
				}
				
				public void onMalformedURLException(MalformedURLException e, Object arg1) {
					ShowFacebookError("Failed to post message to Facebook");
				}
				
				public void onFacebookError(FacebookError e, Object arg1) {
					ShowFacebookError("Failed to post message to Facebook");
				}
			}, null);
		}else{
			ShowFacebookError("Failed to post message to Facebook");
		}
	}
	
	private void ShowFacebookError(final String text){
		// The Facebook runner calls back on its own thread; the dialog needs the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
				alertBuilder.setTitle(null);
				alertBuilder.setMessage(text);
				alertBuilder.setCancelable(true);
				alertBuilder.setNegativeButton("Ok", null);
				AlertDialog alert = alertBuilder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * Clears the selected contact and game in BPHelper and in preferences, then reloads the list.
	 * Only one follow-up is chosen, in this order: a non-empty fbId offers a Facebook post, else a
	 * phone offers an SMS, else chaText is shown, else an ad if the server asked for one. For
	 * example, an empty fbid with a non-empty phone gives the SMS dialog even when showbanner was
	 * 1.
	 */
	private void UpdateChallengeSuccess(final String fbId,final String phone,final String chaText,final String game,boolean showBanner){
		BPHelper.ResetContact();
		BPHelper.ResetGame();
		prefs.edit().putBoolean("battlepal_contact_selected", false).putBoolean("battlepal_game_selected", false).commit();
		pDialog.cancel();
		GetChallenges();
		
		if (fbId.length() > 0){
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Facebook");
		    alertBuilder.setMessage("The opponent does not have BattlePal installed. Click Ok to send an invite on Facebook");
		    alertBuilder.setCancelable(true);
		    alertBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String message = String.format("You have been challenged on %s. To accept click on the link to install the Battlepal app. May the best player win! Best Regards The BattlePal Team",game);
					PostToFacebook(fbId,message);
				}
			});
		    alertBuilder.setNegativeButton("No", null);
		    AlertDialog alert = alertBuilder.create();
	        alert.show();
		}else if(phone.length() > 0){
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("SMS");
		    alertBuilder.setMessage("The opponent does not have BattlePal installed. Click Ok to send an invite sms.");
		    alertBuilder.setCancelable(true);
		    alertBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try{
						SmsManager sms = SmsManager.getDefault();
						String message = String.format("You have been challenged on %s. Do you have the guts to Battle for valuable points? Click here http://app.duelbuddy.example",game);
						// Any exception from sending is caught and reported with a toast instead
						// of ending the click handler.
						sms.sendTextMessage(phone, null, message, null, null);
					}catch(Exception ex){
						System.out.println("SMS Exception: " + ex.toString());
						Toast.makeText(context, "Failed to send the invite sms.", Toast.LENGTH_SHORT).show();
					}
				}
			});
		    alertBuilder.setNegativeButton("No", null);
		    AlertDialog alert = alertBuilder.create();
	        alert.show();
		}else if(chaText.length() > 0){
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(null);
			alertBuilder.setMessage(chaText);
			alertBuilder.setCancelable(true);
			alertBuilder.setNegativeButton("Ok", null);
			AlertDialog alert = alertBuilder.create();
	        alert.show();
		}else if(showBanner == true && BPHelper.premium == false){
			// If the ad is still loading, showAd makes onReceiveAd show it when it arrives.
			if(loadedAd){
				banner.show();
			}else{
				showAd = true;
			}
		}
	}
	
	private void UpdateChallengeFailed(String error){
		pDialog.cancel();
		System.out.println("ChallengesActivity::UpdateChallengeFailed: " + error);
		Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The session is the task's only parameter; an unset session is sent as an empty string.
	 */
	private void GetChallenges(){
		if(isLoading == false){
			isLoading = true;
	    	pDialog.setMessage("Loading challenges...");
	    	pDialog.show();
	    	DownloadData task = new DownloadData();
	    	task.execute(prefs.getString("battlepal_session", ""));
		}
	}
	
	private void SetLoadValue(boolean value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("battlepal_reload_challenges", value);
		editor.commit();
	}
	
	private void ResetGoToID(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("battlepal_goto_challenge", 0);
		editor.commit();
	}
	
	private void DownloadSuccess(){
		// The section keys in the handler's map index this array, so they must be 0, 1 or 2; key 0
		// titles its section "Your turn". Sections are added in the map's iteration order.
		String[] keys = {"Your turn", "Their turn", "Finished"};
	    CategoryListAdapter adapter = new CategoryListAdapter(context);
	    Map<Integer, ArrayList<ChallengeItem>> map = feedHandler.GetMap();
	    for (Map.Entry<Integer, ArrayList<ChallengeItem>> entry: map.entrySet()) {
	    	adapter.addSection(keys[entry.getKey()], new ChallengesRowAdapter(context, entry.getValue()));
	    }
	    listView.setAdapter(adapter);
	    
	    //Set optional status text;
	    Time timeNow = new Time(Time.getCurrentTimezone());
	    timeNow.setToNow();
	    // Time counts months from 0, hence the +1; for example month 0, day 5 prints as "-01-05".
	    statusText.setText(String.format("Last updated: %d-%02d-%02d %02d:%02d  Coins left: %d",timeNow.year,timeNow.month+1,timeNow.monthDay,timeNow.hour,timeNow.minute,feedHandler.Credits()));
	    
	    SetLoadValue(false);
	    isLoading = false;
	    pDialog.dismiss();
	    
	    // A challenge id stored in "battlepal_goto_challenge" is opened once the list has loaded,
	    // and is then reset to 0 so it opens only once.
	    int goToID = prefs.getInt("battlepal_goto_challenge", 0);
	    GoToChallenge(goToID);
	    ResetGoToID();
	}
	
	/**
	 * An id of 0 means none. Otherwise it searches every section, opens the first match and breaks
	 * out of both loops; an id not in the list does nothing.
	 */
	private void GoToChallenge(int cid){
		System.out.println("GoToChallenge: " + cid);
		if(cid != 0){
		    boolean found = false;
		    Map<Integer, ArrayList<ChallengeItem>> map = feedHandler.GetMap();
		    for (Map.Entry<Integer, ArrayList<ChallengeItem>> entry: map.entrySet()) {
		        for (ChallengeItem challenge : entry.getValue()) {
		        	System.out.println("ChallengeID: " + challenge.ID());
		            if(challenge.ID() == cid){
		            	ShowChallenge(challenge);
		            	found = true;
		            	break;
		            }
		        }
		        if(found == true){break;}
		    }
		}
	}
	
	private void ShowChallenge(ChallengeItem challenge){
		Intent intent = new Intent(context,ChallengeActivity.class);
		intent.putExtra("challenge",challenge);
		startActivityForResult(intent, CHALLENGE_CODE);
	}

	private void DownloadFailed(){
		Toast.makeText(context, "Failed to get challenges from BattlePal. Check your internet connection and try again!", Toast.LENGTH_SHORT).show();
		isLoading = false;
		pDialog.dismiss();
	}
	
	/**
	 * Parses into the shared feedHandler off the UI thread. Any exception, from the network or
	 * from parsing, yields false, and onPostExecute shows the failure toast on the UI thread.
	 */
	private class DownloadData extends AsyncTask<String,Void,Boolean>{

		@Override
		protected Boolean doInBackground(String... arg0) {
			Boolean success = false;
			try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(URLHelper.URLGetChallenges);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("session",arg0[0]));
                httpPost.setEntity(new UrlEncodedFormEntity(params));
                String resp = BPHelper.requestUTF(httpClient.execute(httpPost),true);
                Xml.parse(resp,feedHandler);
                success = true;
            } catch (Exception ex) {
            }
			return success;
		}
		
		protected void onPostExecute(Boolean value){
			if(value == true){
				DownloadSuccess();
			}else{
				DownloadFailed();
			}
		}
		
	}
	
	/**
	 * Takes four parameters in order: session, fbid, phone and file path. They are sent as a
	 * multipart form with the file as "xmlfile". Any exception returns null, which onPostExecute
	 * treats as a connection failure.
	 */
	private class UpdateChallenge extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... arg0) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(URLHelper.URLUpdateChallenge);
            String response = null;
            
            try{
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("session", new StringBody(arg0[0]));
                entity.addPart("fbid", new StringBody(arg0[1]));
                entity.addPart("phone", new StringBody(arg0[2]));
                entity.addPart("xmlfile", new FileBody(new File(arg0[3])));
                httpPost.setEntity(entity);
                response = BPHelper.requestUTF(httpClient.execute(httpPost),true);
            }catch(Exception ex){
            	System.out.println("ChallengesActivity::UpdateChallenge Exception: " + ex.toString());
            }
            
            return response;
		}
		
		protected void onPostExecute(String value){
			System.out.println("Challenge res: " + value);
			// Success needs errorcode 0, and a non-zero showbanner becomes true. A missing key
			// throws JSONException, which is reported as a failed response.
			if(value != null && value.length() > 0){
				try {
			  		JSONObject json = new JSONObject(value);
			  		if(json.getInt("errorcode") == 0){
			  			boolean showBanner = false;
			  			if(json.getInt("showbanner") != 0){
			  				showBanner = true;
			  			}
			  			UpdateChallengeSuccess(json.getString("fbid"),json.getString("phone"),json.getString("cha_text"),json.getString("game"),showBanner);
			  		}else{
			  			UpdateChallengeFailed("BattlePal error: " + json.getString("errorstr"));
			  		}
			  	} catch (JSONException e) {
			  		e.printStackTrace();
			  		UpdateChallengeFailed("Failed to get response from BattlePal. Please try again.");
			  	}
			}else{
				UpdateChallengeFailed("Can't connect to Battlepal. Check your internet connection and try again.");
			}
		}
		
	}
	
}
