/*
 * Sorts billing broadcasts by their action string and passes the extras of each one to a static
 * InAppBilling method. A response code goes with its request id, a notification goes with its id,
 * and a purchase-state change goes with its signed data and signature.
 */
package apps.jimdavislabs.battlepal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import apps.jimdavislabs.battlepal.Constants.ResponseCode;

/**
 * Receives the Market's billing broadcasts and passes each one to InAppBilling, which carries the
 * purchase on to its next step.
 */
public class BillingReceiver extends BroadcastReceiver {
	
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		System.out.println("BillingReceiver::onReceive: " + action);
		
		// Actions other than these three are ignored.
		if (ACTION_RESPONSE_CODE.equals(action)) {
			// This is -1 when the extra is absent, and it is passed on as is.
			long requestId = intent.getLongExtra("request_id", -1);
			// A missing code counts as an error.
			int responseCode = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
			// ResponseCode.valueOf(int) also maps any out-of-range number to RESULT_ERROR. A code
			// of 9 and the missing-extra default of 6 both arrive as RESULT_ERROR.
			InAppBilling.checkResponseCode(requestId, ResponseCode.valueOf(responseCode));
		} else if (ACTION_NOTIFY.equals(action)) {
			InAppBilling.setNotifyId(intent.getStringExtra("notification_id"));
		} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			// getStringExtra gives null for an absent extra, so either argument may be null here.
			InAppBilling.verifyPurchase(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
		}
	}
}
