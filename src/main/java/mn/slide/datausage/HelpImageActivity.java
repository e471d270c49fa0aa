/*
 * Shows the help layout with the title bar's back view hidden, and the other title-bar view closes
 * the screen.
 */
package mn.slide.datausage;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import roboguice.inject.InjectView;

public class HelpImageActivity extends BaseActivity {
	@InjectView(R.id.back)
	private ImageView backButton;

	@InjectView(R.id.back1)
	private ImageView refreshView;

	@InjectView(R.id.titleTxt)
	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_image);
		backButton.setVisibility(View.INVISIBLE);
		titleTextView.setText("ТУСЛАМЖ");
		// Here the back1 view, not back, is the one that finishes this activity.
		refreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}
}
