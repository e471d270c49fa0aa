/*
 * Base screen that stores itself as context and lazily builds one non-cancelable loading
 * ProgressDialog for subclasses to show and hide, dismissing and dropping it on pause.
 */
package mn.slide.datausage;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import roboguice.activity.RoboFragmentActivity;

public class BaseActivity extends RoboFragmentActivity {

	protected Context context;
	private ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
	}

	protected void dialogShow() {
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.loading));
		}
		if (dialog != null) {
			dialog.show();
		}
	}

	protected void dialogHide() {
		if (dialog != null) {
			dialog.hide();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dialog != null) {
			dialog.dismiss();
		}
		// Clearing the field after dismiss makes the next dialogShow build a fresh dialog.
		dialog = null;
	}
}
