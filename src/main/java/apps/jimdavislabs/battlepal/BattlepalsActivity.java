/*
 * Shows the user's contacts from the server, grouped under one section per first letter, and
 * returns the tapped Contact to the caller with RESULT_OK. LoadBattlePals shows a progress dialog
 * and starts DownloadData with the stored session. DownloadData posts the session, parses the
 * reply into the sorted map, and calls DownloadSuccess or DownloadFailed. DownloadSuccess builds
 * one section per map entry, and GetBattlePalItem walks the map in the same order to turn a list
 * position back into a Contact.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

public class BattlepalsActivity extends Activity {

	private Activity activity;
	private Context context;
	/**
	 * A TreeMap keeps the section keys sorted, so DownloadSuccess and GetBattlePalItem see the
	 * sections in the same order. Digits sort before uppercase letters.
	 */
	private Map<String, ArrayList<Contact>> map;
	private ListView listView;
	/**
	 * Stops the Reload button from starting a second download; both the success and the failure
	 * path reset it.
	 */
	private boolean isLoading;
	private ProgressDialog pDialog;
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_battlepals);
		activity = this;
		context = this;
		map = new TreeMap<String, ArrayList<Contact>>();
		prefs = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		listView = (ListView)findViewById(R.id.battlepals_listView);
		isLoading = false;
		pDialog = new ProgressDialog(this, 0);
		pDialog.setMessage("Loading BattlePals...");
		// Not cancelable, so the user cannot dismiss it while loading.
		pDialog.setCancelable(false);
		Button btnBack = (Button)findViewById(R.id.battlepals_btnBack);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				activity.finish();
			}});
		Button btnReload = (Button)findViewById(R.id.battlepals_btnReload);
		btnReload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LoadBattlePals();
			}});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         @Override
	         public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	         	Contact contact = GetBattlePalItem(pos);
	         	// Header positions give null, so tapping a header does nothing.
	         	if (contact != null){
	         		Intent data = new Intent();
	         		// putExtra takes a Serializable or a Parcelable, so Contact must be one of
	         		// them.
	         		data.putExtra("contact", contact);
	         		setResult(RESULT_OK, data);
	         		activity.finish();
	         	}
	         }
	    });
		LoadBattlePals();
	}
	
	// List positions include one header row per section, so skip it after each section
	private Contact GetBattlePalItem(int pos){
		// Starts at 1 because position 0 is the first header. With {A:[a1,a2], B:[b1]}, the
		// positions are 0 header A, 1 a1, 2 a2, 3 header B, 4 b1: after a2 the counter is 3, the
		// section step makes it 4, and b1 matches at 4.
		int counter = 1;
        for (Map.Entry<String, ArrayList<Contact>> entry : map.entrySet()){
	    	ArrayList<Contact> list = entry.getValue();
	        for (Contact c : list){
	        	if (counter == pos){
	        		return c;
	        	}
	        	counter++;
	        }
	    	// Steps over the next section's header position.
	    	counter++;
        }
        return null;
	}
	
	private void LoadBattlePals(){
		if (!isLoading){
			isLoading = true;
			pDialog.show();
			//Get Data from Server
			DownloadData task = new DownloadData();
			task.execute(prefs.getString("battlepal_session", ""));
		}
	}
	
	private void DownloadFailed(){
		isLoading = false;
		// Only the dialog is closed; any list already shown stays.
		pDialog.cancel();
	}
	
	private void DownloadSuccess(){
		CategoryListAdapter adapter = new CategoryListAdapter(context);
		//Add Rows
        for (Map.Entry<String, ArrayList<Contact>> entry : map.entrySet()){
        	String section = entry.getKey();
        	ArrayList<Contact> list = entry.getValue();
        	ContactRowAdapter newAdapter = new ContactRowAdapter(context, list);
            adapter.addSection(section, newAdapter);
        }
        listView.setAdapter(adapter);
        isLoading = false;
		pDialog.cancel();
	}
	
	private class DownloadData extends AsyncTask<String,Void,String>  {
	    
		@Override
	    protected String doInBackground(String... params) {
	        // Stays empty on failure; new JSONObject("") then throws in onPostExecute, which leads
	        // to DownloadFailed.
	        String data = "";
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(URLHelper.URLGetBattlePals);
	        try {
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	            nameValuePairs.add(new BasicNameValuePair("session", params[0]));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(httppost);
	            InputStream in = response.getEntity().getContent(); //Get the data in the entity
	            // Uses the default charset, and joins lines without separators.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	            String line = null;
	            while((line = reader.readLine()) != null){
	                data += line;
	            }
	        } catch (Exception ex) {
	        	System.out.println("Failed to get data");
	        }
	        return data;
	    }

	    @Override
	    protected void onPostExecute(String result)  {
	    	try{
		    	JSONObject json = new JSONObject(result);
		    	int error = json.getInt("errorcode");
		    	// A non-zero errorcode goes to DownloadFailed, and the map is left as it was.
		    	if (error == 0){
			    	//Clear Map
			    	map.clear();
		    		//Get Battlepals array
			    	JSONArray array = json.getJSONArray("battlepals");
			    	for (int i=0; i<array.length(); i++){
			    		JSONObject jobj = array.getJSONObject(i);
		    			// A missing field throws and ends the whole parse in the catch below.
		    			Contact c = new Contact(
		    					jobj.getString("nickname"),
		    					jobj.getLong("fbid"),
		    					jobj.getInt("bpid"),
		    					jobj.getString("email"),
		    					jobj.getString("phone"));
		    			//Get Letter
		    			String key = c.getFname().substring(0, 1).toUpperCase();
		    			//Add To Array List
		    			if (!map.containsKey(key)){
			            	map.put(key, new ArrayList<Contact>());
			            }
		    			ArrayList<Contact> list = map.get(key);
		                list.add(c);
			    	}
		    		DownloadSuccess();
		    	}else{
		    		DownloadFailed();
		    	}
	    	}catch(Exception ex){
	    		System.out.println("JSon exception: " + ex.toString());
	    		DownloadFailed();
	    	}
	    }
		
	}
}
