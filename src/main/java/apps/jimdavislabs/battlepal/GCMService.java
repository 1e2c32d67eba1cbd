/*
 * Handles GCM push events. Incoming messages become notifications through BPHelper. A new
 * registration ID is sent to the server, together with the stored session, through
 * BPHelper.RegisterGCM. Errors are only logged.
 */
package apps.jimdavislabs.battlepal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMService extends GCMBaseIntentService {
	private static final String TAG = "GCMService";	
	
	@Override
	protected void onError(Context context, String error) {		
		LogError("onError::Error: " + error);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		
		try {
			
			String message = intent.getStringExtra("message");
			// cid arrives as a string extra. A missing or non-numeric value throws, is logged
			// below, and no notification is shown.
			int cid = Integer.valueOf(intent.getStringExtra("cid"));
			LogData("Got message: " + message + " | cid: " + cid);			
			
			BPHelper.ShowNotification(context, message, cid);
			
		} catch (Exception ex) {
			LogError("onMessage Exception: " + ex.toString());
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		SharedPreferences prefs = context.getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		// Falls back to an empty session when none is stored, and registration still goes ahead
		// with it.
		String session = prefs.getString("battlepal_session", "");
		BPHelper.RegisterGCM(regId, session);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
	}
 
	private void LogData(String message) {
		Log.i(TAG, message);
		System.out.println("GCMService::" + message);
	}
	
	private void LogError(String message) {
		Log.e(TAG, message);
		System.out.println("GCMService::" + message);
	}
}
