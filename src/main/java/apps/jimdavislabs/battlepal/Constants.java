package apps.jimdavislabs.battlepal;

/**
 * Values of the Market in-app billing API (version 1).
 */
public class Constants {

	/**
	 * The BILLING_REQUEST methods; InAppBilling remembers each request id with its type.
	 */
	public enum RequestType {
		REQUEST_PURCHASE,
		GET_PURCHASE_INFORMATION,
		CONFIRM_NOTIFICATIONS,
		RESTORE_TRANSACTIONS
	}

	/**
	 * The Market's response codes, in the order of their numbers: RESULT_OK is 0, RESULT_ERROR 6.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Maps the Market's number to its code; an unknown number counts as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			// The lookup is by ordinal, so the constants must keep their order: 1 is
			// RESULT_USER_CANCELED and 6 is RESULT_ERROR.
			return values[index];
		}
	}
}
