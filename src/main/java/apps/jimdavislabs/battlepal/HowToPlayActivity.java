/*
 * Three-page tutorial shown in a ViewFlipper, with Next and Back buttons that track the page in
 * currentPage. On page 3 the Next button becomes Close, and pressing it again finishes the
 * activity.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

public class HowToPlayActivity extends Activity
{
	/**
	 * 1-based index of the visible flipper page, kept in step with showNext and showPrevious.
	 */
	private int currentPage;
	private ViewFlipper flipper;
	private Button btn;
	private Button btnBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_howtoplay);
		
		currentPage = 1;
		
		flipper = (ViewFlipper) findViewById(R.id.howtoplay_flipper);
		
		btn = (Button) findViewById(R.id.howtoplay_btn);
		btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Incremented before the checks: going from 2 to 3 flips and relabels the
					// button "Close"; pressing on page 3 makes it 4, and the activity closes
					// without flipping.
					currentPage++;
					if (currentPage < 3)
					{
						flipper.showNext();
					} else
					if (currentPage == 3)
					{
						btn.setText("Close");
						flipper.showNext();
					} else
					{
						CloseActivity();
					}
				}
			});
		
		btnBack = (Button) findViewById(R.id.howtoplay_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Back does nothing on page 1; leaving page 3 puts the "Next" label back.
					if (currentPage > 1)
					{
						if (currentPage == 3)
						{
							btn.setText("Next");
						}
						currentPage--;
						flipper.showPrevious();
					}
				}
			});
	}
	
	private void CloseActivity()
	{
		finish();
	}
}
