package apps.jimdavislabs.battlepal;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

/**
 * The main screen: five tabs whose order the other screens rely on when they switch with
 * setCurrentTab (0 challenges, 1 my pals, 2 games, 3 high scores, 4 settings).
 */
public class MainActivity extends TabActivity {
	
	private BillingService billingService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Every screen and the tests read this same preferences file, "battlepal".
		SharedPreferences prefs = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		// Read before the tabs are added, because each screen hides its ad in onCreate.
		BPHelper.premium = prefs.getBoolean("battlepal_premium", false);
		
		// Nothing else sets these on a first start, so each tab loads its data when first shown.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("battlepal_reload_challenges", true);
		editor.putBoolean("battlepal_reload_hs", true);
		// commit writes synchronously, before any tab below is created.
		editor.commit();
		
		TabHost tabHost = getTabHost();
		// The order fixes the indices 0-4 used with setCurrentTab. The tag "challenges" is also
		// how the tests look up that tab's activity.
		AddTab(tabHost, "challenges", R.string.challenges_title, R.drawable.tab_challenges, ChallengesActivity.class);
		AddTab(tabHost, "mypals", R.string.mypals_title, R.drawable.tab_mypals, MyPalsActivity.class);
		AddTab(tabHost, "games", R.string.games_title, R.drawable.tab_games, GamesActivity.class);
		AddTab(tabHost, "hs", R.string.hs_title, R.drawable.tab_hs, HighScoreActivity.class);
		AddTab(tabHost, "settings", R.string.settings_title, R.drawable.tab_settings, SettingsActivity.class);
		
		// BillingService is not started by the system here: it gets this screen as its context and
		// binds to the Market in onCreate, then hands the binder to InAppBilling.
		billingService = new BillingService();
		billingService.setContext(this);
		billingService.onCreate();
		
		// Registers only when no id is stored; GCMService.onRegistered sends the new id to the
		// server.
		String regId = GCMRegistrar.getRegistrationId(this);
		// An empty string means no registration id is stored yet.
		if(regId.length() == 0){
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
	}
	
	@Override
	public void onDestroy() {
		// Releases the Market binding made in onCreate.
		billingService.onDestroy();
		super.onDestroy();
	}
	
	private void AddTab(TabHost tabHost, String tag, int title, int icon, Class<?> cls) {
		// Inflated against the tab widget without attaching, so its layout params apply; addTab
		// attaches it.
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		((ImageView)indicator.findViewById(R.id.icon)).setImageResource(icon);
		((TextView)indicator.findViewById(R.id.title)).setText(title);
		
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		spec.setIndicator(indicator);
		// Each tab runs its own activity, hosted by this TabActivity.
		spec.setContent(new Intent(this, cls));
		tabHost.addTab(spec);
	}
}
