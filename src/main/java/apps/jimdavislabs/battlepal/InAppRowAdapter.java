package apps.jimdavislabs.battlepal;

import android.content.Context;

import java.util.ArrayList;

/**
 * The purchase list on the coins screen, shown with the settings row layout (title only).
 */
public class InAppRowAdapter extends SettingsRowAdapter {
	
	public InAppRowAdapter(Context context, ArrayList<InAppPurchase> list) {
		// Each row shows InAppPurchase.toString(), which is its title.
		super(context, list);
	}
}
