/*
 * Service that binds to the market billing service when it is created and hands the connected
 * interface to InAppBilling. onCreate requests the binding, onServiceConnected wraps the binder
 * and calls InAppBilling.initHelper with the base context, and onDestroy unbinds only when the
 * bind succeeded.
 */
package apps.jimdavislabs.battlepal;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

public class BillingService extends Service implements ServiceConnection {

	private static final String TAG = "BillingService";
	private IMarketBillingService mService;
	private boolean bindResult;
	
	@Override
	public void onCreate(){
		super.onCreate();
		LogData("onCreate", 0);
		//Bind to MarketBillingService 
		try{
			Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			// Limits the intent to that package, so the bind resolves only to its service.
			intent.setPackage("com.android.vending");
			// bindResult decides whether onDestroy calls unbindService.
			bindResult = bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (bindResult){
				LogData("Market Billing Service Successfully Bound", 0);
			}else{
				LogData("Market Billing Service could not be bound.", 1);
			}
		}catch (SecurityException e){
			LogData("SecurityException: " + e, 1);
		}
	}
	
	@Override
	public void onDestroy(){
		LogData("onDestroy", 0);
		// Release the billing service binding
		if (bindResult){
			unbindService(this);
		}
		super.onDestroy();
	}
	
	public void setContext(Context context){
		// Gives an instance created with new a base context; this has to happen before onCreate,
		// because bindService needs one.
		attachBaseContext(context);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service.
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		LogData("onServiceConnected", 0);
		mService = IMarketBillingService.Stub.asInterface(service);
		InAppBilling.initHelper(this.getBaseContext(), mService);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		LogData("onServiceDisconnected", 0);
	}
	
	/**
	 * Type 0 logs at info level and type 1 at error level; every message also goes to standard
	 * output.
	 */
	private void LogData(String message, int type){
		if (type == 0){
			Log.i(TAG, message);
		}else if (type == 1){
			Log.e(TAG, message);
		}
		System.out.println(TAG + "::" + message);
	}
}
