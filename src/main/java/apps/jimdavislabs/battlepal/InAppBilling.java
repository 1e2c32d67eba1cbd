/*
 * Runs an in-app purchase flow against a bound billing service, keeping all of its state in static
 * fields. initHelper must run first to supply the context and service, and setCompletedHandler
 * supplies the Handler that receives outcome codes as empty messages. Each send method builds a
 * request bundle, calls the service synchronously and records the returned request ID with its
 * type, so that checkResponseCode can chain the next step when an asynchronous response arrives:
 * purchase, then purchase information, then confirmation. verifyPurchase looks up the stored code
 * for the purchase request and, on success, posts the signed data to a server in an AsyncTask
 * whose JSON reply is reported to the handler.
 */
package apps.jimdavislabs.battlepal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import apps.jimdavislabs.battlepal.Constants.RequestType;
import apps.jimdavislabs.battlepal.Constants.ResponseCode;

import com.android.vending.billing.IMarketBillingService;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for in-app billing that handles transactions
 * and communication with the billing service.
 */
public class InAppBilling {
	
	private static final String TAG = "InAppBilling";
	private static IMarketBillingService service;
	private static Handler handler;
	private static Context context;
	private static String notifyId;
	/**
	 * Request ID of the purchase whose response arrived last; verifyPurchase uses it to find that
	 * purchase's response code.
	 */
	private static Long currentReqId;
	/**
	 * Response codes by request ID, filled by checkResponseCode.
	 */
	private static Map<Long, ResponseCode> responses;
	/**
	 * Request types by request ID, filled by each send method so checkResponseCode knows which
	 * step follows.
	 */
	private static Map<Long, RequestType> requests;
	/**
	 * Overwritten by every parsed server reply, including replies that report an error.
	 */
	protected static int credits;	
	
	
	/**
	 * Request confirmation that purchases were registered.
	 * 
	 * @param notifyIds - Notification IDs that can be found in intents
	 */
	protected static void confirmTransaction(String[] notifyIds)
	{		
		LogData("confirmTransaction()");
		// Without initHelper, or after stopService, the call does nothing and logs no error.
		if (CheckInit())
		{			
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", notifyIds);		
			try
			{ 					
				Bundle response = service.sendBillingRequest(request);
				Long requestIndentifier = (Long) response.get("REQUEST_ID");
				// Log request identifier
				LogData("CONFIRM_NOTIFICATIONS::Current request:" + requestIndentifier);
				Integer responseCodeIndex = (Integer) response.get("RESPONSE_CODE");
				ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
				LogData("CONFIRM_NOTIFICATIONS::Response code: " + responseCode.toString());				
				// Recording the ID lets checkResponseCode recognise it; a CONFIRM_NOTIFICATIONS
				// response ends the chain.
				requests.put(requestIndentifier, RequestType.CONFIRM_NOTIFICATIONS);
			}
			catch (RemoteException e)
			{				
				LogError("CONFIRM_NOTIFICATIONS::RemoteException: " + e.toString());
				// isBillingSupported makes a second service call just for this log line.
				LogError("CONFIRM_NOTIFICATIONS::Billing supported: " + isBillingSupported());				
			}
		}
	}
	
	/**
	 * Stop the service explicitly.
	 */
	public static void stopService()
	{		
		LogData("stopService()");
		// After the fields are cleared, CheckInit returns false until initHelper runs again.
		context.stopService(new Intent(context, BillingService.class));
		
		service = null;
		context = null;
		handler = null;
	}

	/**
	 * Store the response of a request and continue with the next step
	 * of the purchase flow depending on the request type.
	 * 
	 * @param requestId -Id of request that was submitted.
	 * @param code 
	 */
	public static void checkResponseCode(Long requestId, ResponseCode code) 
	{		
		// The code is stored before the type lookup, so even unrecognised IDs keep their code.
		responses.put(requestId, code);
		if (requests.containsKey(requestId))
		{
			RequestType type = requests.get(requestId);					
			LogData("checkResponseCode request type: " + type +" | code: "+ code);			
			// REQUEST_PURCHASE leads to GET_PURCHASE_INFORMATION, which leads to
			// CONFIRM_NOTIFICATIONS; both steps reuse whatever notifyId setNotifyId last stored.
			// RESTORE_TRANSACTIONS has no branch, so nothing follows it.
			if (type == RequestType.REQUEST_PURCHASE)
			{
				// Only purchase responses update currentReqId, so verifyPurchase checks the most
				// recent purchase's code.
				currentReqId = requestId;
				// Before verify purchase
				InAppBilling.getPurchaseInformation(new String[]{ notifyId }); 			
			}
			else if (type == RequestType.GET_PURCHASE_INFORMATION) 
				InAppBilling.confirmTransaction(new String[]{ notifyId });			
			else if (type == RequestType.CONFIRM_NOTIFICATIONS) { }			
		}
		else
		{
			LogData("InAppBilling::checkResponseCode Error don't contains requestID: " + requestId);
			// An unknown request ID is reported to the handler as failure, message 0.
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Store the notification ID for later use.
	 * 
	 * @param iNotifyId
	 */
	public static void setNotifyId(String iNotifyId) {
		
		// Only one notification ID is kept; a second call before the chain finishes replaces the
		// first.
		notifyId = iNotifyId;	
	}

	/**
	 * Resets maps, credits and currentReqId, so any pending request records are lost. Until a
	 * purchase response arrives, verifyPurchase looks up key 0; with no entry there, it falls back
	 * to RESULT_ERROR.
	 */
	protected static void initHelper(Context iContext, IMarketBillingService iService)
	{
		LogData("initHelper()");
		
		context = iContext;
		service = iService;
		
		credits = 0;
		currentReqId = 0L;
		
		responses = new TreeMap<Long, ResponseCode>();
		requests = new TreeMap<Long, RequestType>();
		notifyId = "";
	}
	
	/**
	 * The handler must be set before any response or validation result arrives, since those paths
	 * send to it without checking for null.
	 */
	protected static void setCompletedHandler(Handler iHandler)
	{
		LogData("setCompletedHandler()");
		
		handler = iHandler;
	}	
	
	/**
	 * Synchronous check that returns true only when the service answers RESULT_OK; it returns
	 * false if the helper is not initialised or the call throws RemoteException.
	 */
	protected static boolean isBillingSupported()
	{		
		boolean bResult = false;
		
		LogData("isBillingSupported()");
		
		if (CheckInit())
		{						
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			if (service != null)
			{
				int responseCode;
				Bundle response;
				try 
				{
					response = service.sendBillingRequest(request);
					responseCode = (Integer) response.get("RESPONSE_CODE");
					
					ResponseCode responseVal = ResponseCode.valueOf(responseCode);
					LogData("isBillingSupported response was: " + responseVal.toString());							
					bResult = responseVal.equals(ResponseCode.RESULT_OK);
				} 
				catch (RemoteException e) 
				{				
					LogError("isBillingSupported::RemoteException: " + e.toString());
				}				
			}			
		}
		return bResult;
	}
	
	/**
	 * Follows the same pattern as requestPurchase, sending RESTORE_TRANSACTIONS and launching the
	 * PendingIntent from PURCHASE_INTENT.
	 */
	protected static void restorePurchase(Context activityContext, String itemId)
	{
		LogData("restorePurchase: " + itemId);
		
		if (CheckInit())
		{					
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putString("ITEM_ID", itemId);
			try
			{
				Bundle response = service.sendBillingRequest(request);
				Integer responseCodeIndex = (Integer) response.get("RESPONSE_CODE");
				PendingIntent pendingIntent = (PendingIntent) response.get("PURCHASE_INTENT");
				Long reqIndentifier = (Long) response.get("REQUEST_ID");
				
				// Log request identifier
				LogData("RESTORE_TRANSACTIONS::Current request:" + reqIndentifier);
				ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
				LogData("RESTORE_TRANSACTIONS::Response code: " + responseCode.toString());				
				
				requests.put(reqIndentifier, RequestType.RESTORE_TRANSACTIONS);			
				// The empty Intent serves as the fill-in intent for PendingIntent.send.
				startBuyPageActivity(pendingIntent, new Intent(), activityContext);				
			}
			catch (RemoteException e)
			{				
				LogError("RESTORE_TRANSACTIONS::RemoteException: " + e.toString());
				LogError("RESTORE_TRANSACTIONS::Billing supported: " + isBillingSupported());
			}			

		}
	}
	
	/**
	 * Request a pending intent to handle a buy request
	 * 
	 * @param activityContext
	 * @param itemId
	 */
	protected static void requestPurchase(Context activityContext, String itemId)
	{		
	    // The request ID is recorded before the buy page opens, so the ID is already known when
	    // its response arrives through checkResponseCode.
	    LogData("requestPurchase: " + itemId);
	    if (CheckInit())
	    {					
	    	Bundle request = makeRequestBundle("REQUEST_PURCHASE");
	    	request.putString("ITEM_ID", itemId);	   
	    	try
	    	{			
	    		Bundle response = service.sendBillingRequest(request);
	    		Integer responseCodeIndex = (Integer) response.get("RESPONSE_CODE");
	    		PendingIntent pendingIntent = (PendingIntent) response.get("PURCHASE_INTENT");
	    		Long reqIndentifier = (Long) response.get("REQUEST_ID");
	    		// Log request identifier
	    		LogData("REQUEST_PURCHASE::Current request:" + reqIndentifier);
	    		ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
	    		LogData("REQUEST_PURCHASE::Response code: " + responseCode.toString());
	    		requests.put(reqIndentifier, RequestType.REQUEST_PURCHASE);			
	    		startBuyPageActivity(pendingIntent, new Intent(), activityContext);			
	    	}
	    	catch (RemoteException e)
	    	{				
	    		LogError("REQUEST_PURCHASE::RemoteException: " + e.toString());
	    		LogError("REQUEST_PURCHASE::Billing supported: " + isBillingSupported());				
	    	}	
	    }
	}
	
	/**
	 * Request information about previous purchases, sending a nonce
	 * together with the notification IDs.
	 * 
	 * @param notifyIds
	 */
	protected static void getPurchaseInformation(String[] notifyIds)
	{				
		LogData("getPurchaseInformation()");
		if (CheckInit())
		{						
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");			
			// A fresh nonce from BillingSecurity is attached to every information request.
			request.putLong("NONCE", BillingSecurity.generateNonce());
			request.putStringArray("NOTIFY_IDS", notifyIds);
			try
			{ 					
				Bundle response = service.sendBillingRequest(request);
				Long requestIndentifier = (Long) response.get("REQUEST_ID");
				// Log request identifier
				LogData("GET_PURCHASE_INFORMATION::Current request:" + requestIndentifier);
				Integer responseCodeIndex = (Integer) response.get("RESPONSE_CODE");
				ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);				
				LogData("GET_PURCHASE_INFORMATION::Response code: " + responseCode.toString());								
				requests.put(requestIndentifier, RequestType.GET_PURCHASE_INFORMATION);			
			}
			catch (RemoteException e)
			{				
				LogError("GET_PURCHASE_INFORMATION::RemoteException: " + e.toString());
				LogError("GET_PURCHASE_INFORMATION::Billing supported: " + isBillingSupported());				
			}					
		}
	}	
	
	/**
	 * If the purchase request succeeded, send the signed data and signature
	 * to the BattlePal server for validation; otherwise report failure
	 * to the handler.
	 * 
	 * @param signedData
	 * @param signature
	 */
	protected static void verifyPurchase(String signedData, String signature) 
	{		
		// Reached after purchase information arrives, with its signed data and signature.
		LogData("verifyPurchase()");				
		
		// If no response is stored for currentReqId, the method treats the purchase as
		// RESULT_ERROR.
		ResponseCode code = ResponseCode.RESULT_ERROR;
		if (responses.containsKey(currentReqId))
			code = responses.get(currentReqId);
		
		LogData("verifyPurchase::ResponseCode: "+ code);

		if (code == ResponseCode.RESULT_OK)
		{
			// The session string comes from the private "battlepal" preferences; an empty string
			// is sent when none is stored.
			SharedPreferences prefs = context.getSharedPreferences("battlepal",  Context.MODE_PRIVATE);
			final String session = prefs.getString("battlepal_session",  "");			
			
			// Message 10 tells the handler that validation has started, before the network task
			// runs.
			handler.sendEmptyMessage(10);
			BattlePalValidate validate = new BattlePalValidate();
			// The parameter order (session, data, signature) matches the params indexing in
			// doInBackground.
			validate.execute(session, signedData, signature);
		}
		else
		{
			// RESULT_DEVELOPER_ERROR sends no message at all; any other non-OK code sends 0.
			if (code != ResponseCode.RESULT_DEVELOPER_ERROR)
			{
				LogData("verifyPurchase::Can't verify, got result error");
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Each message goes to both the Android log and standard output with the same tag.
	 */
	private static void LogData(String message)
	{
		Log.i(TAG, message);
		System.out.println(TAG + "::" + message);
	}
	
	private static void LogError(String message)
	{
		Log.e(TAG, message);
		System.out.println(TAG + "::" + message);
	}		
	
	/**
	 * Uses request code 0; a cancelled intent is only logged, so the caller gets no signal.
	 */
	private static void startBuyPageActivity(PendingIntent pendingIntent, Intent intent, Context context) 
	{
		try 
		{
			pendingIntent.send(context, 0, intent);
		}
		catch (PendingIntent.CanceledException e) 
		{			
			LogError("startBuyPageActivity::CanceledException: " + e);
		}
	}
	
	/**
	 * The handler is not part of this check.
	 */
	private static boolean CheckInit() 
	{
		return (service != null) && (context != null);
	}
	
	/**
	 * Every request carries these three common fields; context must be non-null, which CheckInit
	 * ensures before any caller gets here.
	 */
	private static Bundle makeRequestBundle(String method)
	{
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", context.getPackageName());		
		return request;
	}
	
	/**
	 * The server's "valid" integer becomes the handler's message code directly.
	 */
	private static void ValidateDone(int valid)
	{
		System.out.println("ValidateDone: " + credits);
		handler.sendEmptyMessage(valid);		
	}
	
	/**
	 * Every failure path reports message 0 to the handler.
	 */
	private static void ValidateFailed(String error)
	{
		handler.sendEmptyMessage(0);
		System.out.println("ValidateFailed: " + error);
	}	
	
	/**
	 * Posts session, data and signature as a form to URLHelper.URLCheckPurchase on a background
	 * thread, then handles the reply on the UI thread.
	 */
	private static class BattlePalValidate extends AsyncTask<String, Void, String>
	{		
		@Override
		protected String doInBackground(String... params) 
		{
			// Stays null if any exception is thrown, which onPostExecute treats as no reply.
			String resp = null;
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URLHelper.URLCheckPurchase);
			
			try 
			{	
		        List<NameValuePair> nvps = new ArrayList <NameValuePair>();
		        nvps.add(new BasicNameValuePair("session", params[0]));		        
		        nvps.add(new BasicNameValuePair ("data", params[1]));
		        nvps.add(new BasicNameValuePair ("signature", params[2]));		        
		        httppost.setEntity(new UrlEncodedFormEntity(nvps));
				
				HttpResponse response = httpclient.execute(httppost);				
		        // The reply body text comes from BPHelper.requestUTF.
		        resp =  BPHelper.requestUTF(response, true);		        
			}			
			catch (Exception e) { }
			
			return resp;
		}
		
		@Override
		protected void onPostExecute(String  jsonstr) 
		{	
			System.out.println("Resp: " + jsonstr);
			if (jsonstr != null)
    		{    			
    			try 
    			{
					JSONObject json = new JSONObject(jsonstr);
					final int errorcode = json.getInt("errorcode");					
					// Credits are set before errorcode is checked. For example,
					// {"errorcode":0,"credits":5,"valid":1} sets credits to 5 and sends message 1,
					// while {"errorcode":2,"credits":5,"errorstr":"x"} sets credits to 5 and sends
					// 0.
					credits = json.getInt("credits");
					
					if (errorcode == 0)
						ValidateDone(json.getInt("valid"));
					else
						ValidateFailed(json.getString("errorstr"));				
				}
    			catch (JSONException e) 
    			{
    				System.out.println("BattlePalValidate::JSONException: " + e.toString());
    				// Malformed JSON or a missing key also reports failure, message 0.
    				ValidateFailed(e.toString());
				}    			    			
    		}
    		else
    		{ 
    			
    			System.out.println("BattlePalValidate::onPostExecute jsonstr = null");
    			ValidateFailed("Failed to get response from BattlePal!");
    		}
		}	
	}
	
}
