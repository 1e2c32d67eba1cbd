/*
 * Shows a web page named by the "url" intent extra, under a title from "topbar_title", in a
 * WebView with JavaScript enabled. The progress bar is hidden once a page finishes loading, and
 * the back button closes the screen.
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

public class WebActivity extends Activity
{
	// Private vars
	private Activity activity;
	private ProgressBar pb;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);

		activity = this;
		pb = (ProgressBar)findViewById(R.id.web_progressBar);
		
		Intent intent = getIntent();
		
		TextView title = (TextView)findViewById(R.id.web_topbar_title);
		title.setText(intent.getStringExtra("topbar_title"));
		
		WebView webView = (WebView)findViewById(R.id.web_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Fires after every page load, including later navigations; hiding an already hidden bar
		// has no effect.
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        activity.runOnUiThread(new Runnable(){
					public void run()
					{
						pb.setVisibility(View.GONE);
					}
				});
		    }
		});
		webView.loadUrl(intent.getStringExtra("url"));
		
		Button btnBack = (Button)findViewById(R.id.web_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				activity.finish();
			}
		});
	}
}
