/*
 * Base screen that stores itself as context and lazily builds one non-cancelable loading
 * ProgressDialog for subclasses to show and hide, dismissing and dropping it on pause. It also
 * holds the SMS code dialog and its activation task, which registration and login share.
 */
package mn.slide.datausage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.widget.EditText;

import mn.slide.datausage.connection.HttpConnector;
import mn.slide.datausage.connection.XmlParser;
import mn.slide.datausage.util.Utils;

import roboguice.activity.RoboFragmentActivity;

public class BaseActivity extends RoboFragmentActivity {

	protected Context context;
	private ProgressDialog dialog = null;
	private EditText editTextValidation;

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

	/**
	 * Shows a dialog with a text field for the activation code. OK sends the stored msisdn with
	 * the entered code. Cancel leaves "isCode" true so activation stays pending.
	 */
	public void showAlertWithText(Context context, String title, String message){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A fresh field is built on each call; OK reads whichever field was created last.
		editTextValidation = new EditText(context);
		builder.setView(editTextValidation);

		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {        	
			public void onClick(DialogInterface dialog, int whichButton) {
				new RegisterActivationTask().execute(new Pair<String, String>(Utils.getPrefsString(BaseActivity.this, "msisdn"), 
						editTextValidation.getText().toString().trim()));
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Utils.setPrefsBoolean(BaseActivity.this, "isCode", true);
			}
		});
		builder.show();    	

	}
	
	/**
	 * Sends the activation code with request type 2. A null result means the connection failed or
	 * the response was empty.
	 */
	private class RegisterActivationTask extends AsyncTask<Pair<String, String>, Void, String> {
		ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(BaseActivity.this);
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
		}

		@Override
		protected String doInBackground(Pair<String, String> ... params) {
			String responseActivation = null;
			String data = HttpConnector.getDynamicFunction(BaseActivity.this, params[0].first, params[0].second, 2);
			if (data != null && data.length() > 0) {
				responseActivation = XmlParser.getActiveResponse(data);
			}
			return responseActivation;
		}

		@Override
		protected void onPostExecute(String result) { 
			super.onPostExecute(result);
			dialog.dismiss();
			// "SUCCESS" clears the pending-code flag; any result other than SUCCESS or FAIL shows
			// nothing.
			if (result != null) {
				if(result.equals("SUCCESS")) {
					Utils.setPrefsBoolean(BaseActivity.this, "isCode", false);
					Utils.showAlert(BaseActivity.this, getString(R.string.warning), "Амжилттай");

				}else if(result.equals("FAIL")) {
					Utils.showAlert(BaseActivity.this, getString(R.string.warning), "Амжилтгүй");		
				}
			}else{
				Utils.showAlert(BaseActivity.this, getString(R.string.warning), "Холболтонд алдаа гарлаа!");	
			}

		}
	}
}
