/*
 * Shows one challenge received through the launching intent, sets its labels and action buttons
 * from the challenge's status, winner and turn, and returns a result intent to the caller when the
 * user acts. Accepting, denying, nudging and loading the game each post a form with the stored
 * session to the server in an AsyncTask, and its onPostExecute routes the JSON reply to a success
 * or error method on the UI thread. Each request replaces the shared pDialog before it starts, and
 * the matching callback cancels it. The game image is loaded on a plain thread, cached as a file
 * in the app cache directory, and passed back to the UI through threadHandler.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeActivity extends Activity{
	// Challenge item from intent
	private ChallengeItem item;
	// private vars
	private SharedPreferences prefs;
	private TextView textViewOpponent,textViewWinner,textViewPoints, textViewWaiting;
	private Button btnAccept,btnDeny, btnYourTurn, btnNudge, btnAgain, btnShow;
	/**
	 * Replaced by each request starter before its AsyncTask runs, then cancelled by that task's
	 * success or error method, so those methods assume a starter has already set it.
	 */
	private ProgressDialog pDialog;
	private ImageView gameImage;
	/**
	 * Directory for downloaded game images; GetBitmap names each file after its URL.
	 */
	private File cacheDir;
	/**
	 * Created in onCreate on the main thread, so handleMessage runs on the UI thread and may touch
	 * gameImage even though the bitmap comes from a worker thread.
	 */
	private Handler threadHandler;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge);
        // Uses the same private preference file name that other screens must use to share the
        // session and flags.
        prefs = getSharedPreferences("battlepal", MODE_PRIVATE);
        // onResume reads item without a null check, so the caller must always put a "challenge"
        // extra in the intent.
        item = getIntent().getParcelableExtra("challenge");
        // update views
        textViewOpponent = (TextView)findViewById(R.id.challenge_textOpponent);
        textViewWinner = (TextView)findViewById(R.id.challenge_textWinner);
        textViewPoints = (TextView)findViewById(R.id.challenge_textPoints);
        textViewWaiting = (TextView)findViewById(R.id.challenge_text_waiting);
        btnAccept = (Button)findViewById(R.id.challenge_btn_accept);
        btnDeny = (Button)findViewById(R.id.challenge_btn_deny);
        btnNudge = (Button)findViewById(R.id.challenge_btn_nudge);
        btnYourTurn = (Button)findViewById(R.id.challenge_btn_yourTurn);
        btnAgain = (Button)findViewById(R.id.challenge_btn_battle_again);
        btnShow = (Button)findViewById(R.id.challenge_btn_show);
        btnAccept.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ShowAcceptAlert();	
			}
		});
        btnDeny.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowDenyAlert();
				
			}
		});
        btnNudge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SendNudge();
				
			}
		});
        btnYourTurn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YourTurn();
				
			}
		});
        // "Battle again" needs no server call: it returns the challenge itself with btnType 2 and
        // leaves the caller to start a new game.
        btnAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent res = new Intent();
                res.putExtra("challenge", item);
                res.putExtra("btnType", 2);
                FinishActivityWithData(res);
            }
        });

        // Follows the same path as the your-turn button, so showing a game also fetches the XML
        // and returns with status 2.
        btnShow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("Show game...");
                YourTurn();
            }
        });

        gameImage = (ImageView)findViewById(R.id.challenge_game_image);
        cacheDir = getCacheDir();
        // getCacheDir normally exists already; mkdirs only covers the case where it does not, so
        // later writes to it don't fail.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // Message.what is ignored; only obj is read, and a null bitmap (failed download) leaves
        // the current image unchanged.
        threadHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Bitmap img = (Bitmap) message.obj;
                if(img != null){
                    gameImage.setImageBitmap(img);
                }
            }
        };
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// Opponent
    	if(item.UserID() == item.ChallengerID()){
    		// When the user created the challenge, the other side is the opponent; otherwise the
    		// other side is the challenger.
    		textViewOpponent.setText(item.Opponent());
    	}
    	else{
    		textViewOpponent.setText(item.Challenger());
    	}
    	// Points
    	int pot = item.Points()*2;
    	// The pot is both players' stakes: Points 50 gives pot 100 and the text "100 coins AND 100
    	// points".
    	textViewPoints.setText(String.format("%d coins AND %d points", pot,pot));
    	// for created and waiting challenges
    	if(item.Status() < 4){
    		// Any status below 4 shows the possible winnings; status 4 and 5 overwrite this text
    		// with the outcome below.
    		textViewWinner.setText("Win the pot of: ");
    	}
    	else if(item.Status() == 4){
    		// winner
    		if(item.Winner() == item.UserID()){
    			// A Winner equal to this user's ID means a win; Winner 0 means a draw; any other
    			// ID means a loss.
    			textViewWinner.setText("You won and earned: ");
    		}
    		// draw
    		else if(item.Winner() == 0){
    			textViewWinner.setText("Draw, you earned: ");
    			// hard coded points for draw
    			textViewPoints.setText("30 coins AND 0 points");
    		}
    		// loser
    		else{
    			textViewWinner.setText("You lost: ");
    			// A loss shows only the user's own stake, for example Points 50 gives "50 coins",
    			// not the doubled pot.
    			textViewPoints.setText(String.format("%d coins", item.Points()));
    		}
    	}
    	else if(item.Status() == 5){
			// Status 5 uses the same loss text as a lost finished game.
			textViewWinner.setText("You lost: ");
    		textViewPoints.setText(String.format("%d coins", item.Points()));
    	}
    	// action buttons
    	if(item.Status() == 1){
    		// show accept/deny when it is your turn
    		if(item.YourTurn()){
    			// Status 1 on the user's turn is an unanswered invitation, so only accept and deny
    			// are offered.
    			btnAccept.setVisibility(View.VISIBLE);
        		btnDeny.setVisibility(View.VISIBLE);
    		}
    		else{
    			// When it is not the user's turn, a nudge is offered instead and the waiting label
    			// is shown.
    			btnNudge.setVisibility(View.VISIBLE);
                textViewWaiting.setVisibility(View.VISIBLE);
    		}
    		
    	}
    	else if(item.Status() == 2){
    		// show your move only if it is your turn
    		if(item.YourTurn()){
    			// Status 2 on the user's turn offers the move button, which loads the game XML.
    			btnYourTurn.setVisibility(View.VISIBLE);
    		}
    		else{
    			btnNudge.setVisibility(View.VISIBLE);
                textViewWaiting.setVisibility(View.VISIBLE);
    		}
    	}

        // finished challenge: offer to play again
        else if(item.Status() == 4){
            // Status 3 and 5 show no action buttons; only status 4 offers a rematch.
            btnAgain.setVisibility(View.VISIBLE);
        }

        // Runs on every resume, so each return to this screen starts a new image thread, which
        // reads the cached file once it exists.
        FetchDrawableOnThread(item.GameImage());
    }
    
    /* Actively finish this activity with data */
	private void FinishActivityWithData(Intent data){
		// Every exit path reports RESULT_OK; a null data intent means the caller gets no extras,
		// such as after a nudge, deny or Facebook post.
		if(data != null){
			setResult(RESULT_OK,data);		
		}
		else{
			setResult(RESULT_OK);
		}
		finish();
	}

    private void YourTurn(){
        // load challenge xml
        pDialog = new ProgressDialog(this, 0);
        // The dialog is not cancelable, so the user cannot act again until XMLLoaded or XMLFailed
        // cancels it.
        pDialog.setMessage("Loading challenge...");
        pDialog.setCancelable(false);
        pDialog.show();
        GetChallengeXML task = new GetChallengeXML();
        // Task parameters are positional: index 0 is the session (empty if never stored) and index
        // 1 is the challenge ID sent as "cid".
        task.execute(new String[]{prefs.getString("battlepal_session", ""), String.valueOf(item.ID())});
    }

    private void XMLLoaded(String xml){
        pDialog.cancel();
        Intent res = new Intent();
        res.putExtra("xml", xml);
        // btnType 1 with status 2 tells the caller to open the game with this XML as a move;
        // CheckCreditsSuccess uses status 1 for an accepted challenge.
        res.putExtra("btnType", 1);
        res.putExtra("status", 2);
        FinishActivityWithData(res);
    }

    private void XMLFailed(String error){
        pDialog.cancel();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ChallengeActivity.this);
        alertBuilder.setTitle("Error");
        alertBuilder.setMessage(error);
        alertBuilder.setCancelable(true);
        // Retrying calls YourTurn again, which creates a fresh progress dialog and a new task,
        // since an AsyncTask can only run once.
        alertBuilder.setPositiveButton("Try again?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                YourTurn();
            }
        });
        alertBuilder.setNegativeButton("Close", null);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
    
    /**
     * Reached only from SendNudgeSuccess when the opponent is a new user with no phone number;
     * posting happens only if the user taps Ok.
     */
    private void FBSendMessage(final long fbid, final String text){
		AlertDialog.Builder alertBuilder;
		AlertDialog alert;
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Facebook");
		alertBuilder.setMessage("The opponent does not have BattlePal installed. Click Ok to send an invite on Facebook");
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	PostToFacebook(fbid,text);
		    }
		});
		alertBuilder.setNegativeButton("No",null);
		alert = alertBuilder.create();
		alert.show();
	}
    private void PostToFacebook(long fbid, String text){
		// Restores the stored token and expiry rather than logging in, so a post needs an earlier
		// Facebook login to have saved them.
		Facebook fb = new Facebook("YOUR_FACEBOOK_APP_ID");
		String fbToken = prefs.getString("fb_access_token", null);
		if(fbToken != null){
			fb.setAccessToken(fbToken);
		}
		long fbExpires = prefs.getLong("fb_access_expires", 0);
		// An expiry of 0 means none was stored, so the Facebook object keeps its default.
		if(fbExpires != 0){
			fb.setAccessExpires(fbExpires);
		}
		AsyncFacebookRunner fbRunner = new AsyncFacebookRunner(fb);
		// Without a valid session nothing is posted and the failure is only logged; the activity
		// stays open.
		if(fb.isSessionValid()){
			System.out.println("Facebook is valid...");
			Bundle params = new Bundle();
	        params.putString("message", text);
	        params.putString("link", "http://www.gamesite.example");
	        // Posts the invite text and a link to the opponent's feed under their Facebook ID; the
	        // request runs asynchronously and reports through the listener below.
	        fbRunner.request(fbid+"/feed", params,
	                "POST", new AsyncFacebookRunner.RequestListener(){

					// On success the activity closes with no result data, as after a nudge to an
					// existing user.
					@Override
					public void onComplete(String response, Object state) {
						// done, jump back
						FinishActivityWithData(null);
					}

					// Every failure callback only logs, so the user gets no message and the screen
					// stays open.
					@Override
					public void onIOException(IOException e, Object state) {
						System.out.println("onIOException: " + e.toString());
					}

					@Override
					public void onFileNotFoundException(
							FileNotFoundException e, Object state) {
						System.out.println("onFileNotFoundException: " + e.toString());
						
					}

					@Override
					public void onMalformedURLException(
							MalformedURLException e, Object state) {
						System.out.println("onMalformedURLException: " + e.toString());
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						System.out.println("onFacebookError: " + e.toString());
					}}, null);
		}
		else{
			System.out.println("Facebook no valid...");
		}
	}
    
	/**
	 * Sends the invite only after confirmation; the text is the server-supplied "android" message
	 * from the nudge reply.
	 */
	private void SendSMS(final String phone, final String text){
		AlertDialog.Builder alertBuilder;
		AlertDialog alert;
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("SMS");
		alertBuilder.setMessage("The opponent does not have BattlePal installed. Click Ok to send an invite sms.");
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	try {
			    	SmsManager sms = SmsManager.getDefault();
			    	// Null sent and delivery intents mean no delivery status comes back; any
			    	// exception, such as a missing SMS permission, is only logged.
			    	sms.sendTextMessage(phone, null, text, null, null);
		    	}
		    	catch(Exception ex){
		    		System.out.println("SMS Exception: " + ex.toString());
		    	}
		    }
		});
		alertBuilder.setNegativeButton("No",null);
		alert = alertBuilder.create();
		alert.show();
	}
	
	/**
	 * Uses the same session and challenge-ID parameters as YourTurn, but posts to the nudge URL.
	 */
	private void SendNudge(){
    	pDialog = new ProgressDialog(this,0);
		pDialog.setMessage("Sending nudge...");
		pDialog.setCancelable(false);
		pDialog.show();
		NudgeTask task = new NudgeTask();
		task.execute(new String[]{prefs.getString("battlepal_session", ""),String.valueOf(item.ID())});
    }
	
	private void SendNudgeError(String error){
		pDialog.cancel();
		AlertDialog.Builder alertBuilder;
		AlertDialog alert;
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Error");
		alertBuilder.setMessage(error);
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton("Try again?", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	SendNudge();
		    }
		});
		alertBuilder.setNegativeButton("Close", null);
		alert = alertBuilder.create();
		alert.show();
	}
	
	/**
	 * newUser 0 closes the screen because the server already delivered the nudge. Otherwise a
	 * non-empty phone wins over a Facebook ID; if the phone is empty and fbId is 0, nothing more
	 * happens and the screen stays open.
	 */
	private void SendNudgeSuccess(int newUser, String phone, long fbId, String text, String fbText){
		pDialog.cancel();
		if(newUser == 0){
			// existing user, jump back nudge is sent
			FinishActivityWithData(null);
		}
		else if(phone.length() > 0){
			SendSMS(phone,text);
		}
		else if(fbId != 0){
			FBSendMessage(fbId, fbText);
		}
	}
	
	private void ShowDenyAlert(){
		AlertDialog.Builder alertBuilder;
		AlertDialog alert;
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Challenge");
		// Warns that denying costs the stake; ChallengeDenied sends the same Points value to the
		// server.
		alertBuilder.setMessage(String.format("Deny the challenge? You will lose %d coins!", item.Points()));
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	ChallengeDenied();
		    }
		});
		alertBuilder.setNegativeButton("No",null);
		alert = alertBuilder.create();
		alert.show();
	}
	
	private void ChallengeDenied(){
    	pDialog = new ProgressDialog(this, 0);
		pDialog.setMessage("Updating challenge...");
		pDialog.setCancelable(false);
		pDialog.show();
		// Built by String.format, so each accessor must return an integer type for %d; for example
		// ID 12, challenger 3, opponent 7, points 50 and game 2 give {"challengeid":12, "cid":3,
		// "oid":7, "type":1, "value":50, "gid":2}.
		String json = String.format("{\"challengeid\":%d, \"cid\":%d, \"oid\":%d, \"type\":1, \"value\":%d, \"gid\":%d}"
        ,item.ID()
        ,item.ChallengerID()
        ,item.OpponentID()
        ,item.Points()
        ,item.GameID());
		UpdateChallenge task = new UpdateChallenge();
		// The JSON goes as one form field, "jsonstr", next to the session; see UpdateChallenge.
		task.execute(new String[]{prefs.getString("battlepal_session", ""),json});
    }
	
	private void ChallengeDeniedSuccess(){
		pDialog.cancel();
		Toast.makeText(this, "Challenge updated", Toast.LENGTH_SHORT).show();
		// reload challenges on next main activity load
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the flag is stored before finish hands control back to
		// the calling screen.
		editor.putBoolean("battlepal_reload_challenges", true);
		editor.commit();
		FinishActivityWithData(null);
	}
	
	/**
	 * Retrying rebuilds the JSON from item and sends it again.
	 */
	private void ChallengeDeniedFailed(String error){
		pDialog.cancel();
		AlertDialog.Builder alertBuilder;
		AlertDialog alert;
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Error");
		alertBuilder.setMessage(error);
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton("Try again?", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	ChallengeDenied();
		    }
		});
		alertBuilder.setNegativeButton("Close",null);
		alert = alertBuilder.create();
		alert.show();
	}
	
	private void ShowAcceptAlert(){
		AlertDialog.Builder alertBuilder;
		AlertDialog alert;
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Challenge");
		alertBuilder.setMessage("Do you accept the challenge?");
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	ChallengeAccepted();
		    }
		});
		alertBuilder.setNegativeButton("No",null);
		alert = alertBuilder.create();
		alert.show();
	}
	
	/**
	 * Accepting does not update the challenge here; it asks the server whether the user has enough
	 * coins and, if so, hands the game XML back to the caller.
	 */
	private void ChallengeAccepted(){
		// Get credits from server
		pDialog = new ProgressDialog(this, 0);
		pDialog.setMessage("Checking user coins...");
		pDialog.setCancelable(false);
		pDialog.show();
		CheckCredits task = new CheckCredits();
		// Three positional parameters: session, game ID and challenge ID, sent as "session", "gid"
		// and "cid"; here "cid" is the challenge ID, unlike the challenger ID in the deny JSON.
		task.execute(new String[]{prefs.getString("battlepal_session", ""), String.valueOf(item.GameID()) , String.valueOf(item.ID())});
	}
	
	private void CheckCreditsError(String error){
		pDialog.cancel();
		AlertDialog.Builder alertBuilder;
		AlertDialog alert;
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Error");
		alertBuilder.setMessage(error);
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton("Try again?", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	ChallengeAccepted();
		    }
		});
		alertBuilder.setNegativeButton("Close", null);
		alert = alertBuilder.create();
		alert.show();
	}

    private void CheckCreditsSuccess(String xml){
        pDialog.cancel();
        Intent res = new Intent();
        res.putExtra("xml", xml);
        res.putExtra("btnType", 1);
        // status 1 marks this result as an accepted challenge; XMLLoaded sends 2 for a move in a
        // running game.
        res.putExtra("status", 1);
        FinishActivityWithData(res);
    }
	
	/**
	 * A null result means the request failed in any way, because doInBackground swallows every
	 * exception; onPostExecute turns that into the connection error.
	 */
	private class CheckCredits extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            String rcv = null;
            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(URLHelper.URLCheckCredits);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("session", params[0]));
                nameValuePairs.add(new BasicNameValuePair("gid", params[1]));
                nameValuePairs.add(new BasicNameValuePair("cid", params[2]));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // BPHelper.requestUTF turns the HTTP response into the reply text parsed in
                // onPostExecute.
                rcv = BPHelper.requestUTF(httpClient.execute(httpPost),true);
            }
            catch(Exception ex){
                // receive data as null
            }

            return rcv;
        }

        @Override
        protected void onPostExecute(String result){
            if(result != null){
                try{
                    JSONObject jsonObject = new JSONObject(result);
                    // The reply is checked in order: a non-zero errorcode gives a generic error,
                    // canchallenge other than 1 means too few coins, and only then is "xml" read.
                    // A missing key throws JSONException and gives the response error.
                    if(jsonObject.getInt("errorcode") == 0){
                        if(jsonObject.getInt("canchallenge") == 1){
                            // return proceed
                            CheckCreditsSuccess(jsonObject.getString("xml"));
                        }
                        else{
                            CheckCreditsError("You need moore coins to play with. Go to \"Settings\" and select  \"Manage coins\" or click the refill symbol in the top right corner.");
                        }
                    }
                    else{
                        CheckCreditsError("BattlePal error, please try again.");
                    }
                }
                catch(JSONException ex){
                    ex.printStackTrace();
                    CheckCreditsError("Failed to get response from BattlePal. Please try again.");
                }
            }
            else{
                CheckCreditsError("Can't connect to Battlepal. Check your internet connection and try again.");
            }

        }
    }
	
	/**
	 * Posts the deny JSON built in ChallengeDenied; as in the other tasks, any failure becomes a
	 * null result.
	 */
	private class UpdateChallenge extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			String rcv = null;
			try{
				System.out.println("JSON from task: " + params[1]);
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(URLHelper.URLDenyChallenge);
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    		nameValuePairs.add(new BasicNameValuePair("session",params[0]));
	            nameValuePairs.add(new BasicNameValuePair("jsonstr",params[1]));
	            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            rcv = BPHelper.requestUTF(httpClient.execute(httpPost),true);
			}
			catch(Exception ex){
				// receive null
			}
			return rcv;
		}
		
		@Override
		protected void onPostExecute(String result){
			System.out.println("Deny res: " + result);
			if(result != null){
				try{
					JSONObject jsonObject = new JSONObject(result);
					// Both errorcode 0 and success 1 are needed before the deny counts; each other
					// outcome offers a retry through ChallengeDeniedFailed.
					if(jsonObject.getInt("errorcode") == 0){
						if(jsonObject.getInt("success") == 1){
							ChallengeDeniedSuccess();
						}
						else{
							ChallengeDeniedFailed("Failed to deny challenge. Please try again!");
						}
					}
					else{
						ChallengeDeniedFailed("BattlePal error, please try again.");
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					ChallengeDeniedFailed("Failed to get response from BattlePal. Please try again.");
				}
			}
			else{
				ChallengeDeniedFailed("Can't connect to Battlepal. Check your internet connection and try again.");
			}
		}
	}
	
	private class NudgeTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... args) {
			String rcv = null;
			try{
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(URLHelper.URLNudge);
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			    nameValuePairs.add(new BasicNameValuePair("session",args[0]));
			    nameValuePairs.add(new BasicNameValuePair("cid",args[1]));
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    rcv = BPHelper.requestUTF(httpClient.execute(httpPost),true);
			}
			catch(Exception ex){
				// receive null
				}
			return rcv;
		}
		
		/**
		 * Unlike the other tasks, no errorcode is checked: the reply must carry all five keys, and
		 * any missing key throws JSONException and shows the response error.
		 */
		protected void onPostExecute(String receive){
			if(receive != null){
				try{
					JSONObject jsonObject = new JSONObject(receive);
					// The SMS text comes from the "android" key and the Facebook text from
					// "fbtext"; SendNudgeSuccess chooses which one is used.
					SendNudgeSuccess(jsonObject.getInt("new_user"),jsonObject.getString("phone")
							,jsonObject.getLong("fbid"),jsonObject.getString("android"), jsonObject.getString("fbtext"));
				}
				catch(JSONException ex){
					ex.printStackTrace();
					SendNudgeError("Failed to get response from BattlePal. Please try again.");
				}
			}
			else{
				SendNudgeError("Can't connect to Battlepal. Check your internet connection and try again.");
			}
		}
	}
	
	/**
	 * Fetches the game XML for a running challenge; a reply without errorcode 0 or without "xml"
	 * goes to XMLFailed.
	 */
	private class GetChallengeXML extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			System.out.println("JSON from task: " + params[1]);
			String rcv = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(URLHelper.URLChallengeXML);
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        try{
		        nameValuePairs.add(new BasicNameValuePair("session",params[0]));
		        nameValuePairs.add(new BasicNameValuePair("cid",params[1]));
		        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        rcv = BPHelper.requestUTF(httpClient.execute(httpPost),true);
	        }
	        catch(Exception ex){
	        	// set rcv as null
	        }
	        return rcv;
		}
		
		@Override
		protected void onPostExecute(String result){
			if(result != null){
				try{
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.getInt("errorcode") == 0){
						XMLLoaded(jsonObject.getString("xml"));
					}
					else{
						XMLFailed("BattlePal error, please try again.");
					}
				}
				catch(JSONException ex){
					XMLFailed("Failed to get response from BattlePal. Please try again.");
				}
			}
			else{
				XMLFailed("Can't connect to Battlepal. Check your internet connection and try again.");
			}
		}
	}



    /**
     * Public but used by onResume; the worker thread does the disk and network work, and only the
     * Handler touches the view.
     */
    public void FetchDrawableOnThread(final String urlString) {

        final Thread thread = new Thread(){
            @Override
            public void run() {
                Bitmap bitmap = GetBitmap(urlString);
                // The bitmap, which may be null, travels in Message.obj with what set to 1.
                final android.os.Message message = threadHandler.obtainMessage(1, bitmap);
                threadHandler.sendMessage(message);
            }
        };

        thread.start();
    }

    /**
     * Checks the cache file first and downloads only when no decodable file is there; the result
     * may be null, which the Handler ignores.
     */
    private Bitmap GetBitmap(String url){
        Bitmap bitmap = null;
        // cached image file named after the url hash
        String fileName = String.valueOf(url.hashCode());
        // The file name is the decimal text of String.hashCode, so it may start with a minus sign;
        // the same URL always maps to the same file.
        File f = new File(cacheDir, fileName);

        // decodeFile returns null both when the file is absent and when it cannot be decoded, so
        // either case falls through to a download.
        bitmap = BitmapFactory.decodeFile(f.getPath());
        if(bitmap != null){
            return bitmap;

        }
        else{
            try {
                bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                // Saves the download so later resumes load from disk; an exception from opening or
                // reading the URL leaves the result null.
                WriteFile(bitmap,f);
            }
            catch (Exception ex){
                ex.printStackTrace();
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Errors are only logged, so a failed write leaves no usable cache file and the next load
     * downloads again.
     */
    private void WriteFile(Bitmap bmp, File f){
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // Written as JPEG at quality 100 whatever the source format, so any transparency is
            // lost in the cached copy.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            // The stream is closed in finally so the file handle is released even when compress
            // throws.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
