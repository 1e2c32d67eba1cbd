/*
 * Shows one game's web page in a WebView, with a top-bar title and URL taken from the launching
 * intent's "topbar_title" and "url" extras. A spinner stays up until the page finishes loading.
 * The screen ends with RESULT_CANCELED from the back button or RESULT_OK from the challenge
 * button. GamesActivity reads that result.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdView;

public class GameActivity extends Activity {
	
	/**
	 * Holds this activity so the anonymous listeners below can call finish() and runOnUiThread on
	 * it.
	 */
	private Activity activity;
	private ProgressBar pb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		
		if(BPHelper.premium) {
			AdView adView = (AdView)this.findViewById(R.id.game_adview);
			adView.setVisibility(View.GONE);
		}
		
		activity = this;
		pb = (ProgressBar)findViewById(R.id.game_progressBar);
		
		Intent i = getIntent();
		
		TextView title = (TextView)findViewById(R.id.game_topbar_title);
		title.setText(i.getStringExtra("topbar_title"));
		
		WebView webView = (WebView) findViewById(R.id.game_webView);
		// The game page needs JavaScript, which WebView keeps off by default.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the progress bar on the UI thread, since only that thread may touch views.
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						pb.setVisibility(View.GONE);
					}
				});
			}
		});
		webView.loadUrl(i.getStringExtra("url"));
		
		Button backButton = (Button)findViewById(R.id.game_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelled tells GamesActivity to drop the selected game. OK (below) sends the
				// user on to the contacts tab.
				setResult(RESULT_CANCELED);
				activity.finish();
			}
		});
		
		Button challengeButton = (Button)findViewById(R.id.game_btn_challenge);
		challengeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("Challenge...");
				
				setResult(RESULT_OK);
				activity.finish();				
			}
		});
		
	}//end onCreate

}//end GameActivity
