/*
 * Signs the user in to the BattlePal server, either by email and password or through Facebook, and
 * then opens the main screen. On the email path, Login posts the email and a device id to the
 * check-email endpoint. An existing user then gets a password prompt, and the SHA-1 hash of the
 * password is posted to the login endpoint. On the Facebook path, the code authorizes or extends
 * the token, reads "me", and posts the email and Facebook id to the Facebook login endpoint. New
 * users from either path go to a setup activity, and its result is sent to the check-code
 * endpoint. The isLogingin flag and the "battlepal" preferences, where battlepal_loggedin is 0, 1
 * for password login or 2 for Facebook, carry state between these steps.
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
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends Activity
{
	/**
	 * Both fields hold this activity, so the anonymous listeners below can call runOnUiThread and
	 * getSystemService on it.
	 */
	private Activity activity;
	private Context context;
	private AsyncFacebookRunner fbRunner;
	private Facebook fb;
	private EditText fieldEmail;
	private SharedPreferences prefs;
	private ProgressDialog pDialog;
	/**
	 * Last email used, which BattlePalLoginSuccess and ShowNewUser write into preferences, so it
	 * must be set before either of them runs.
	 */
	private String email;
	/**
	 * True while a login is in progress; it blocks a second tap from starting another login and
	 * stops onResume from leaving this screen mid-login.
	 */
	private boolean isLogingin;
	
	/**
	 * Request code for the setup activity; onActivityResult hands any other request code to the
	 * Facebook SDK.
	 */
	private static final int MOBILE_INPUT = 123;
	
	/**
	 * Restores the last email and any saved Facebook token and expiry, so that fb.isSessionValid
	 * can succeed without a new authorization dialog.
	 */
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        activity = this;
        
        fieldEmail = (EditText)findViewById(R.id.login_field_email);
        isLogingin = false;
        
        prefs = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
        email = prefs.getString("battlepal_email", "");
        fieldEmail.setText(email);
        
        // The dialog is not cancelable, so it stays up until a success or failure path calls
        // cancel.
        pDialog = new ProgressDialog(this, 0);
		pDialog.setCancelable(false);
		
		pDialog.setMessage("Logging in...");
		
		fb = new Facebook("YOUR_FACEBOOK_APP_ID");
		fbRunner = new AsyncFacebookRunner(fb);
		
		String accessToken = prefs.getString("fb_access_token", null);
	    if (accessToken != null) 
	    {
	        fb.setAccessToken(accessToken);
	    }
	    // An expiry of 0 means none was stored, and in that case the SDK keeps its own value.
	    long expires = prefs.getLong("fb_access_expires", 0);
	    if (expires != 0) 
	    {
	        fb.setAccessExpires(expires);
	    }
        
        Button btnLogin = (Button)findViewById(R.id.login_btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View view) 
        	{
        		// Hides the keyboard before the progress dialog covers the screen.
        		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
        		inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				Login();
        	}
        });
        
        Button btnLoginFB = (Button)findViewById(R.id.login_btnLoginFB);
        btnLoginFB.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View view)
        	{
        		LoginFB();
        	}
        });
    }
	
	/**
	 * Skips straight to the main screen when preferences already record a login. The isLogingin
	 * check matters because ShowNewUser and GetFBInfo write battlepal_loggedin before the server
	 * login finishes, and onResume runs again on return from the setup activity or the Facebook
	 * dialog.
	 */
	public void onResume()
	{
    	super.onResume();
    	int loggedin = prefs.getInt("battlepal_loggedin", 0);
    	if (loggedin != 0 && !isLogingin)
    	{
			ShowMainScreen();
    	}
	}
	
	/**
	 * Does not call super, so Back does nothing on this screen apart from logging.
	 */
	public void onBackPressed()
	{
		System.out.println("LoginActivity::onBackPressed");
	}
	
	/**
	 * Results for MOBILE_INPUT come from the setup activity started by ShowNewUser; all other
	 * results belong to the Facebook authorize flow.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == MOBILE_INPUT)
	    {
	    	if (resultCode == Activity.RESULT_OK)
	    	{
	    		// The setup activity returns the phone number as "nbr" and a code as "id"; the
	    		// code is sent as code_id.
	    		String phonenbr = data.getStringExtra("nbr");
	    		String imei = data.getStringExtra("id");
	    		
	    		SharedPreferences.Editor editor = prefs.edit();
	    		editor.putString("battlepal_phone", phonenbr);
				editor.commit();
	    		
	    		BattlePalCheckCode bpLogin = new BattlePalCheckCode();
				// Uses the session that ShowNewUser stored. With only three arguments,
				// BattlePalCheckCode sends no fbuid field.
				bpLogin.execute(prefs.getString("battlepal_session", ""), phonenbr, imei);
	    		
	    	}
	    	else if (resultCode == Activity.RESULT_CANCELED)
	    	{
	    		System.out.println("Cancelled");
	    		// Resets the login state so onResume will not jump to the main screen after the
	    		// user backs out of setup.
	    		prefs.edit().putInt("battlepal_loggedin", 0).commit();
	    		isLogingin = false;
	    		pDialog.cancel();
	    	}
	    }
	    else
	    {
	    	fb.authorizeCallback(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * Returns the telephony device id, or a fresh random UUID when there is none. Each caller
	 * calls it once per login and passes the value twice, so both fields get the same id.
	 */
	private String GetImei()
	{
		TelephonyManager m = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String imei = m.getDeviceId();
		
		// Fall back to a random id when the device reports none
		if (imei == null)
		{
			imei = UUID.randomUUID().toString();
		}
		return imei;
	}
	
	private void Login()
	{
		if (!isLogingin)
		{
			isLogingin = true;
			pDialog.show();
			
			email = fieldEmail.getText().toString();
			if (email.length() < 10 || !email.contains("@"))
			{
				// The progress dialog was already shown above; BattlePalLoginFailed cancels it and
				// clears isLogingin.
				BattlePalLoginFailed("You need to enter a correct emailaddress!");
			}
			else
			{
				String phoneGUID = GetImei();
				
				BattlePalCheckEmail bpLogin = new BattlePalCheckEmail();
				// The device id is sent as both uuid and pushid.
				bpLogin.execute(URLHelper.URLCheckEmail, email, phoneGUID, phoneGUID);
			}
		}
	}
	
	/**
	 * Reads the Facebook profile; the SDK calls the listener off the UI thread. A missing "email"
	 * or "id" makes getString throw, and the failure goes to FBLoginError like the other error
	 * callbacks.
	 */
	private void GetFBInfo()
	{
		fbRunner.request("me", new AsyncFacebookRunner.RequestListener() 
        {
                public void onComplete(String response, Object state) 
                {
                        try 
                        {
                                JSONObject json = new JSONObject(response);
                                final String email = json.getString("email");
                                final String fbid = json.getString("id");
                                
                                activity.runOnUiThread(new Runnable() {
					        	    public void run() {
					        	    	fieldEmail.setText(email);
					        	    }
					        	});
                                
                                // These values must be committed before LoginFBToBattlePal runs,
                                // because it reads the email and Facebook id back from
                                // preferences.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("fb_userid", fbid);
                                // Marks a Facebook login before the server has answered;
                                // isLogingin stays true, so onResume will not act on this value
                                // yet.
                                editor.putInt("battlepal_loggedin", 2);
                                editor.putString("battlepal_email", email);
                                editor.commit();
                                
                                activity.runOnUiThread(new Runnable() {
					        	    public void run() {
					        	    	LoginFBToBattlePal();
					        	    }
					        	});
                                
                        } 
                        catch (Exception e) 
                        {
                        	FBLoginError();
                        }
                }

				public void onIOException(IOException e, Object state) 
				{
					FBLoginError();
				}

				public void onFileNotFoundException(FileNotFoundException e, Object state) 
				{
					FBLoginError();
				}

				public void onMalformedURLException(MalformedURLException e, Object state)
				{
					FBLoginError();
				}

				public void onFacebookError(FacebookError e, Object state) 
				{
					FBLoginError();
				}
        });
	}
	
	/**
	 * Posts the stored email, the Facebook id and the device id (sent twice, as uuid and pushid)
	 * to the Facebook login endpoint. The stored values come from GetFBInfo in this login or in an
	 * earlier one.
	 */
	private void LoginFBToBattlePal()
	{
		email = prefs.getString("battlepal_email", "");
		final String fbID = prefs.getString("fb_userid", "");
		final String phoneID = GetImei();
		
		BattlePalLoginWithFB fblogin = new BattlePalLoginWithFB();
		fblogin.execute(URLHelper.URLLoginFB, email, fbID, phoneID, phoneID);
	}
	
	/**
	 * If no Facebook session is valid, the code asks for the listed permissions, saves the token
	 * and fetches the profile. If a session is valid, it extends the token and goes straight to
	 * the server login, relying on the email and Facebook id stored by an earlier GetFBInfo.
	 */
	private void LoginFB()
	{
		System.out.println("LoginActivity::LoginFB");
		if (!isLogingin)
		{
			isLogingin = true;
			pDialog.show();
			
			
			if (!fb.isSessionValid())
			{
				fb.authorize(this, new String[] { "email", "read_friendlists", "publish_stream" }, new Facebook.DialogListener() 
				{
	                @Override
	                public void onComplete(Bundle values) 
	                {
	                	System.out.println("FB:onComplete");
	                    SharedPreferences.Editor editor = prefs.edit();
	                    // Saved so that onCreate can restore the session on the next start.
	                    editor.putString("fb_access_token", fb.getAccessToken());
	                    editor.putLong("fb_access_expires", fb.getAccessExpires());
	                    editor.commit();
	                    
	                    GetFBInfo();
	                }
	
	                @Override
	                public void onFacebookError(FacebookError e) 
	                {
	                	FBLoginError();
	                }
	                
	                @Override
	        	    public void onError(DialogError e)
	        	    {
	        	    	FBLoginError();
	        	    }
	                
	                @Override
	                public void onCancel()
	                {
	                	// Cancelling the Facebook dialog releases the guard so either login button
	                	// works again.
	                	pDialog.cancel();
	                	isLogingin = false;
	                }  
	            });
			}
			else
			{
				fb.extendAccessToken(this, new Facebook.ServiceListener() 
				{
					@Override
					public void onComplete(Bundle values) 
					{
						System.out.println("extendAccessTokenIfNeeded::extendAccessToken");
						
						// The extended token and expiry replace the stored ones.
						SharedPreferences.Editor editor = prefs.edit();
	                    editor.putString("fb_access_token", fb.getAccessToken());
	                    editor.putLong("fb_access_expires", fb.getAccessExpires());
	                    editor.commit();
	                    
	                    activity.runOnUiThread(new Runnable() {
				        	    public void run() {
				        	    	LoginFBToBattlePal();
				        	    }
				        	});
					}

					@Override
					public void onFacebookError(FacebookError e) 
					{
						FBLoginError();
					}

					@Override
					public void onError(Error e) 
					{
						FBLoginError();
					}
			    });
			}
		}
	}
	
	/**
	 * Asks an existing user for the password; Ok hashes it and posts it with the email that Login
	 * stored.
	 */
	private void ShowLoginPasswordAlert()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Login");
		alert.setMessage("Enter your BattlePal password");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		// The password input type together with the transformation method masks the characters as
		// they are typed.
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
        		inputManager.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String password = StringToSha1(input.getText().toString());
				
				BattlePalLoginWithPassword bpLogin = new BattlePalLoginWithPassword();
				bpLogin.execute(URLHelper.URLLogin, email, password);
			}
		});
		
		alert.show();
	}
	
	/**
	 * Wraps the input between a fixed prefix and suffix and hashes it with SHA-1. The result is a
	 * 40-digit lowercase hex string. BigInteger(1, ...) reads the digest as positive, so no minus
	 * sign appears, and %040x keeps leading zeros, so a digest starting with byte 0x0a gives
	 * "0a..." rather than "a...". It returns null if SHA-1 is unavailable. getBytes uses the
	 * platform default charset.
	 */
	private String StringToSha1(String input)
	{
		String hashtext = null;
		String string = "SALT_PREFIX";
		string += input;
		string += "SALT_SUFFIX";
		MessageDigest md;
		try 
		{
			md = MessageDigest.getInstance("SHA-1");
			md.update(string.getBytes());
			hashtext = String.format("%040x", new BigInteger(1,md.digest()));
		} 
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
		return hashtext;
	}
	
	/**
	 * Stores the session, user id, login type (1 for password, 2 for Facebook), email and
	 * nickname, then leaves for the main screen.
	 */
	private void BattlePalLoginSuccess(int userid, String session, int loginType, String nick)
	{
		pDialog.cancel();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("battlepal_session", session);
		editor.putInt("battlepal_userid", userid);
		editor.putInt("battlepal_loggedin", loginType);
		editor.putString("battlepal_email", email);
		editor.putString("battlepal_nick", nick);
		editor.commit();
		
		ShowMainScreen();
	}
	
	/**
	 * Posts to the UI thread because the Facebook SDK callbacks that call it may run on other
	 * threads; the Toast and the dialog need the UI thread.
	 */
	private void FBLoginError()
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, "Facebook error, failed to login with Facebook", Toast.LENGTH_SHORT).show();
				pDialog.cancel();
				isLogingin = false;
			}
		});
	}
	
	/**
	 * Called from Login and from onPostExecute, both on the UI thread, which the Toast requires.
	 * It also resets battlepal_loggedin to 0.
	 */
	private void BattlePalLoginFailed(String error)
	{
		prefs.edit().putInt("battlepal_loggedin", 0).commit();
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		pDialog.cancel();
		isLogingin = false;
	}
	
	/**
	 * finish removes this screen, so Back from the main screen does not return here.
	 */
	private void ShowMainScreen()
	{
		Intent intent = new Intent(this, MainActivity.class); 
		startActivity(intent);
		finish();
	}
	
	/**
	 * Stores the new account's session and login type, then opens setup for a phone number. The
	 * progress dialog and isLogingin stay as they are until onActivityResult handles the result.
	 */
	private void ShowNewUser(int userid, String session, String nick, int loginType)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("battlepal_session", session);
		editor.putInt("battlepal_userid", userid);
		editor.putInt("battlepal_loggedin", loginType);
		editor.putString("battlepal_email", email);
		editor.commit();
		
		Intent intent = new Intent(context, BattlepalSetupActivity.class); 
		startActivityForResult(intent, MOBILE_INPUT);
	}
	
	private void BattlePalCodeSuccess()
	{
		pDialog.cancel();
		isLogingin = false;
		
		ShowMainScreen();
	}
	
	/**
	 * Clears the stored session, then reports the failure, which also resets the logged-in state.
	 */
	private void BattlePalCodeFailed()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("battlepal_session", "");
		editor.commit();
		
		BattlePalLoginFailed("Failed to update user with phone number, please try again.");
		
	}
	
	/**
	 * Arguments are session, phone, code_id and an optional fbuid. Any exception, including a
	 * reply that is not JSON, yields null and is treated as failure.
	 */
	private class BattlePalCheckCode extends AsyncTask<String, Void, JSONObject> 
	{ 
		protected JSONObject doInBackground(String... param) 
		{
			HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(URLHelper.URLCheckCode);
            JSONObject jObject = null;
            try 
            {
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    			nameValuePairs.add(new BasicNameValuePair("session", param[0]));
    			nameValuePairs.add(new BasicNameValuePair("phone", param[1]));
    			nameValuePairs.add(new BasicNameValuePair("code_id", param[2]));
    			if (param.length == 4)
    			{
    				nameValuePairs.add(new BasicNameValuePair("fbuid", param[3]));
    			}
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    			
    			//Execute and get the response.
    			HttpResponse response = httpclient.execute(httppost);
    			
    			String result = BPHelper.requestUTF(response, true);
    			jObject = new JSONObject(result);
            } 
            catch (Exception e)
            {
            }
            return jObject; 
        }
		
		protected void onPostExecute(JSONObject jObject)
		{ 
            if (jObject != null)
            {
            	// A reply without errorcode keeps -1 and so counts as failure.
            	int errorcode = -1;
            	try
            	{
            		errorcode = jObject.getInt("errorcode");
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
            	if (errorcode == 0)
            	{
            		BattlePalCodeSuccess();
            	}
            	else
            	{
            		BattlePalCodeFailed();
            	}
            }
            else
            {
            	BattlePalCodeFailed();
            }
		}
    }
	
	/**
	 * Arguments are url, email, fbuid, uuid and pushid. The reply lines are joined without
	 * separators, and any exception leaves an empty or partial string.
	 */
	private class BattlePalLoginWithFB extends AsyncTask<String, Void, String> 
	{ 
		protected String doInBackground(String... param) 
		{
			String result = "";
			
			HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(param[0]);
            
            try 
            {
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            	nameValuePairs.add(new BasicNameValuePair("email", param[1]));
            	nameValuePairs.add(new BasicNameValuePair("fbuid", param[2]));
            	nameValuePairs.add(new BasicNameValuePair("uuid", param[3]));
            	nameValuePairs.add(new BasicNameValuePair("pushid", param[4]));
            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            	HttpResponse httpResp = httpclient.execute(httppost);
            	InputStream in = httpResp.getEntity().getContent();

				BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
				String line;

				while ((line = reader.readLine()) != null) 
				{
					result+=line;
				}
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            
            return result;
        }
		
		protected void onPostExecute(String result)
		{
			// An empty reply, for example after a network failure, is reported as a failed login.
			if (result.length() == 0)
            {
            	BattlePalLoginFailed("Failed to login. Check email and password.");
            }
            else
            {
	            try
	            {
	            	JSONObject json=new JSONObject(result);
	            	int error = json.getInt("errorcode");
	            	if (error == 0)
	            	{
	            		// A newuser of 0 means a known account and goes to the main screen; any
	            		// other value sends the new account to setup, both with login type 2.
	            		int newuser =json.getInt("newuser");
	            		if (newuser == 0)
	            		{
	            			int userid = json.getInt("user");
	                		String session = json.getString("session");
	                		String nick = json.getString("username");
	                		BattlePalLoginSuccess(userid, session, 2, nick);
	            		}
	            		else
            			{
            				int userid = json.getInt("user");
            				String session = json.getString("session");
            				String nick = json.getString("username");
            				ShowNewUser(userid, session, nick, 2);
            			}
	            	}
	            	else
	            	{
	            		BattlePalLoginFailed("Failed to login. Check email and password.");
	            	}
	            }
	            catch(Exception e)
	            {
	            	BattlePalLoginFailed("Failed to login. Check email and password.");
	            }
            }
		}
	}
	
	/**
	 * Arguments are url, email and the hashed password. An empty reply or unparsable JSON is
	 * reported as a connection failure, and a non-zero errorcode as a failed login.
	 */
	private class BattlePalLoginWithPassword extends AsyncTask<String, Void, String> 
	{ 
		protected String doInBackground(String... param) 
		{
			String result = "";
			String url = param[0];
			String email = param[1];
			String password = param[2];
     
			HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            
            try 
            {
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            	nameValuePairs.add(new BasicNameValuePair("email", email));
            	nameValuePairs.add(new BasicNameValuePair("password", password));
            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            	HttpResponse httpResp = httpclient.execute(httppost);
            	InputStream in = httpResp.getEntity().getContent();
            	
            	BufferedReader reader = new BufferedReader(
				new InputStreamReader(in));
				String line;
				
				while ((line = reader.readLine()) != null) 
				{
					result+=line;
				}
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            
            return result;
        }
		
		protected void onPostExecute(String result)
		{
			if (result.length() == 0)
            {
            	BattlePalLoginFailed("Failed to connect to BattlePal. Check your internet connection and try again.");
            }
            else
            {
	            try
	            {
	            	JSONObject json=new JSONObject(result);
	            	int error = json.getInt("errorcode");
	            	if (error == 0)
	            	{
	            		int userid = json.getInt("user");
	            		String session = json.getString("session");
	            		String nick = json.getString("username");
	            		BattlePalLoginSuccess(userid, session, 1, nick);
	            	}
	            	else
	            	{
	            		BattlePalLoginFailed("Failed to login...");
	            	}
	            }
	            catch(Exception e)
	            {
	            	BattlePalLoginFailed("Failed to connect to BattlePal. Check your internet connection and try again.");
	            }
            }
		}
	}
	
    /**
     * Arguments are url, email, uuid and pushid. An empty reply makes the JSONObject constructor
     * throw, which is reported as a connection failure.
     */
    private class BattlePalCheckEmail extends AsyncTask<String, Void, String> 
	{ 
		protected String doInBackground(String... param) 
		{
			String result = "";
			String url = param[0];
			String email = param[1];
     
			HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            
            try 
            {
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            	nameValuePairs.add(new BasicNameValuePair("email", email));
            	nameValuePairs.add(new BasicNameValuePair("uuid", param[2]));
            	nameValuePairs.add(new BasicNameValuePair("pushid", param[3]));

            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            	HttpResponse httpResp = httpclient.execute(httppost);
            	InputStream in = httpResp.getEntity().getContent();
            	
            	BufferedReader reader = new BufferedReader(
				new InputStreamReader(in));
				String line;
				
				while ((line = reader.readLine()) != null) 
				{
					result+=line;
				}
            }
            catch (Exception ex)
            {
            	System.out.println("Login Exception: "+ex.toString());
            }
            
            return result;
        }
		
		protected void onPostExecute(String result)
		{
			try
            {
            	JSONObject json=new JSONObject(result);
            	int error = json.getInt("errorcode");
            	if (error == 0)
            	{
            		int newuser = json.getInt("newuser");
            		// A newuser of 0 means a known email, so the code asks for the password. Any
            		// other value means a new account, which goes to setup with login type 1.
            		if (newuser == 0)
            		{
            			System.out.println("No new user");
            			ShowLoginPasswordAlert();
            			// The guard is released here because the password login runs from the
            			// dialog's Ok button, not through Login.
            			isLogingin = false;
            		}
            		else
            		{
            			int userid = json.getInt("user");
            			String session = json.getString("session");
            			String nick = json.getString("username");
            			ShowNewUser(userid, session, nick, 1);
            		}
            	}
            	else
            	{
            		BattlePalLoginFailed("Failed login to BattlePal. Check your internet connection and try again.");
            	}
            }
            catch(Exception e)
            {
            	BattlePalLoginFailed("Failed to connect to BattlePal. Check your internet connection and try again.");
            }
		}
    }

}
