package apps.jimdavislabs.battlepal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One coin package of the purchase list; pid is the Market item id that InAppBilling buys.
 */
public class InAppPurchase {
	private String pid;
	private String title;

	/**
	 * Throws if "pid" or "title" is missing, and the caller then fails the whole list.
	 */
	public InAppPurchase(JSONObject jo) throws JSONException {
		// Both fields are read as text; a numeric pid such as 5 is coerced to "5".
		pid = jo.getString("pid");
		title = jo.getString("title");
	}

	public String getPid() {
		return pid;
	}

	/**
	 * The title, as the purchase list shows it.
	 */
	@Override
	public String toString() {
		return title;
	}
}
