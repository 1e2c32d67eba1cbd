// Stand-in for the store's (Android Market's) in-app billing service, a host program: it answers
// each billing request with RESULT_OK and a new request id. A purchase's PURCHASE_INTENT, when
// the app sends it, broadcasts the Market's RESPONSE_CODE RESULT_USER_CANCELED for that request,
// so every purchase stays unpaid.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

public class MarketBillingService extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private final Context context;
	private long nextRequestId = 1;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		long requestId = nextRequestId++;
		Bundle response = new Bundle();
		response.putLong("REQUEST_ID", requestId);
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("REQUEST_PURCHASE".equals(method)) {
			// The Market's PURCHASE_INTENT opens its checkout screen; this one only broadcasts a
			// cancel.
			Intent reply = new Intent("com.android.vending.billing.RESPONSE_CODE");
			reply.setPackage(request.getString("PACKAGE_NAME", context.getPackageName()));
			reply.putExtra("request_id", requestId);
			reply.putExtra("response_code", RESULT_USER_CANCELED);
			// The request code keeps each request's intent apart (extras do not).
			response.putParcelable("PURCHASE_INTENT",
				PendingIntent.getBroadcast(context, (int) requestId, reply, PendingIntent.FLAG_IMMUTABLE));
		}
		return response;
	}
}
