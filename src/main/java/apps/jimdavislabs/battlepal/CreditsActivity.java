/*
 * Shows the player's coin balance and a list of purchasable coin packs, and starts an in-app
 * purchase when a pack is tapped. onCreate reads the stored session and starts two background
 * requests. GetCreditsTask fetches the balance with a GET and fills the text view. DownloadData
 * posts the session, fills the shared list from the "inapp" array and hands that list to the
 * adapter. Because the same list backs both the adapter and the click handler, a row position maps
 * directly to the pack being bought. Purchase results arrive through transactionHandler, which
 * InAppBilling calls; it shows or hides the validation dialog and refreshes the balance after a
 * validated purchase.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditsActivity extends Activity {
	private Activity activity;
	private Context context;
	private SharedPreferences prefs;
	private RelativeLayout loadingLayout;
	private ListView listView;
	/**
	 * Filled only by DownloadData.onPostExecute and cleared before each refill, so row positions
	 * stay aligned with the adapter built in DownloadSuccess.
	 */
	private ArrayList<InAppPurchase> list;
	/**
	 * Set when the purchases download starts and never cleared in this class, so only the first
	 * GetInAppPurchases call sends a request.
	 */
	private boolean isLoading;
	
	private TextView creditsText;
	private ProgressBar pBar;
	
	private ProgressDialog pDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.credits_layout);

        prefs = getSharedPreferences("battlepal", Context.MODE_PRIVATE);        
        creditsText = (TextView)findViewById(R.id.credits_textView);
        pBar = (ProgressBar)findViewById(R.id.credits_bar);
        listView = (ListView)findViewById(R.id.credits_listView);
        loadingLayout = (RelativeLayout)findViewById(R.id.credits_middle_layout);
        list = new ArrayList<InAppPurchase>();
        activity = this;
        context = this;
        isLoading = false;
        
        // Not cancelable, so the user cannot dismiss it while a purchase is being validated; only
        // transactionHandler shows and cancels it.
        pDialog = new ProgressDialog(this, 0);
        pDialog.setCancelable(false);
        pDialog.setMessage("Validating purchase...");
        
        Button btnBack = (Button)findViewById(R.id.credits_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				activity.finish();				
			}
		});
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The position indexes list directly, which holds because the adapter was built
				// from this same list.
				InAppPurchase inApp = list.get(position);
				System.out.println("Buy: " + inApp.getPid());
				InAppBilling.requestPurchase(context, inApp.getPid());
				
				
			}
		});
        
        // Registered before any purchase can start, so completion messages from InAppBilling reach
        // this activity.
        InAppBilling.setCompletedHandler(transactionHandler);
        
        // An empty string is used when no session is stored, and both requests still go out with
        // it.
        String session = prefs.getString("battlepal_session", ""); 
        GetCredits(session);
        GetInAppPurchases(session);
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void GetCredits(String session) {
		
		// GetCreditsTask.onPostExecute hides this again whether or not parsing succeeds.
		pBar.setVisibility(View.VISIBLE);
		
		String url = String.format("%s?session=%s", URLHelper.URLGetCredits, session);
		GetCreditsTask task = new GetCreditsTask();
		task.execute(new String[] {url});
		
	}
	
	private void GetInAppPurchases(String session) {
		
		if(!isLoading) {
			isLoading = true;
			
			DownloadData task = new DownloadData();
			task.execute(new String[] {session});
		}
	}
	
	private void DownloadFailed() {
		loadingLayout.setVisibility(View.GONE);
	}
	
	private void DownloadSuccess() {
		loadingLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(new InAppRowAdapter(context, list));
	}
	
	/**
	 * msg.what carries the purchase state: 10 means validation has started, 1 means success, and
	 * any other value counts as failure. Dialog changes go through runOnUiThread so they run on
	 * the UI thread whichever thread delivers the message.
	 */
	private Handler transactionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	if (msg.what == 10) {
        		
        		activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDialog.show();
					}
				});
        		
        	} else {
        	
        		activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDialog.cancel();
					}
				});
	        	
	        	int success = msg.what;
	        	System.out.println("Transaction complete: " + success);
	        	
	            if (success == 1) {
	            	// InAppBilling.credits is shown as the amount just added. A fresh balance is
	            	// then requested instead of adding the amount locally, so the total on screen
	            	// comes from the server.
	            	Toast.makeText(context, String.format("Purchase validated, added %d coins", InAppBilling.credits), Toast.LENGTH_SHORT).show();            	
	            	String session = prefs.getString("battlepal_session", "");                           	
	            	GetCredits(session);
	            	
	            } else {
	            	Toast.makeText(context, "Error failed to validate purchase!", Toast.LENGTH_SHORT).show();            	
	            }
        	}            
        }
    };
    
	private class GetCreditsTask extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... params) {

	    	// Stays empty if the request throws, so onPostExecute fails to parse and leaves the
	    	// old balance text in place.
	    	String result = "";
	    	String url = params[0];
	    	
	        try {
	            
	        	DefaultHttpClient httpClient = new DefaultHttpClient();
	            HttpGet httpget = new HttpGet(url);
	            
	            HttpResponse response = httpClient.execute(httpget);
	            HttpEntity entity = response.getEntity();
	            InputStream instream = entity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
	            
	            String tmp;
	            while ((tmp = reader.readLine()) != null) {
	                // Lines are joined without separators, which is enough for a single JSON
	                // object.
	                result += tmp;
	            }
	            
	        } catch (Exception ex) {
	        	System.out.println("Credtis error");
	            ex.printStackTrace();
	            
	        }

	        return result;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	
	    	System.out.println("Result: " + result);
	    	
	        try {
	        	JSONObject json = new JSONObject(result);
	        	// Expects an object with an integer credits field; for example, {"credits": 25}
	        	// shows "You have 25 Coins left!".
	        	int credits = json.getInt("credits");	
	        	creditsText.setText(String.format("You have %d Coins left!", credits));
	        	
	        } catch (JSONException e) {
	        	System.out.println("JSON exception: " + e.toString());
	            e.printStackTrace();
	        }
	        
	        pBar.setVisibility(View.GONE);
	    }
	}
	
	private class DownloadData extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URLHelper.URLGetPurchases);
			// Null is returned on any network or parse error, and onPostExecute treats it like a
			// nonzero errorcode.
			JSONObject json = null;
			try {

			    List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			    postParams.add(new BasicNameValuePair("session", params[0]));
			    httppost.setEntity(new UrlEncodedFormEntity(postParams));

			    HttpResponse response = httpClient.execute(httppost); 
			    String ret = BPHelper.requestUTF(response, true);
			    json = new JSONObject(ret);
			    
			} catch (Exception ex) {}
	
			return json;
		}	
		
		@Override
		protected void onPostExecute(JSONObject json) {
			
			try {
				
				// errorcode 0 means success. A missing errorcode or inapp field throws
				// JSONException, which the catch below treats as a failure.
				if(json != null && json.getInt("errorcode") == 0) {
					
					list.clear();
					JSONArray innpurchases = json.getJSONArray("inapp");
					for (int i = 0; i < innpurchases.length(); i++) {
						
						list.add(new InAppPurchase(innpurchases.getJSONObject(i)));
					}
					
					DownloadSuccess();
					
				} else {
					DownloadFailed();
				}
				
			} catch (Exception e) {
				DownloadFailed();
			} 
		}
	}
}
