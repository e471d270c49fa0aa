/*
 * Collects a phone number, a password typed twice and an email, checks them locally, then
 * registers them on a background RegisterTask. isValidFields stops at the first failing field and
 * shows its warning, and only when all fields pass is the input list built and the task started. A
 * SUCCESS response saves the phone as msisdn, sets "isCode" and shows the validation prompt. FAIL
 * reasons map to specific warnings, and a null response shows a connection error. Both the back
 * button and system back close with the bottom slide animation.
 */
package mn.slide.datausage;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mn.slide.datausage.connection.HttpConnector;
import mn.slide.datausage.connection.XmlParser;
import mn.slide.datausage.model.RegisterResponse;
import mn.slide.datausage.util.Utils;

import roboguice.inject.InjectView;

public class RegistrationActivity extends BaseActivity {
	@InjectView(R.id.reg_editText_phoneNumber) private EditText  editText_phone;
	@InjectView(R.id.reg_editText_pass1) private EditText editText_pass1;
	@InjectView(R.id.reg_editText_pass2) private EditText editText_pass2;
	@InjectView(R.id.reg_editText_email) private EditText editText_email;
	
	@InjectView(R.id.reg_button) private Button registerButton;
	@InjectView(R.id.titleTxt) private TextView titleTextView;
	@InjectView(R.id.back) ImageView backButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		
		titleTextView.setText(getString(R.string.reg_burtguuleh));
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isValidFields()) {
					// Each tap fills its own list in phone, password, email order, which
					// RegisterTask reads by index.
					ArrayList<String> array = new ArrayList<String>();
					array.add(editText_phone.getText().toString().trim());
					array.add(editText_pass1.getText().toString().trim());
					array.add(editText_email.getText().toString().trim());
					new RegisterTask().execute(array);					
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				// Set right after finish so the closing uses the bottom animation, matching
				// onBackPressed.
				overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
	}
	
	private class RegisterTask extends AsyncTask<ArrayList<String>, Void, RegisterResponse> {
		/**
		 * Each task owns its dialog; it is made non-cancelable so the user waits for the response.
		 */
		ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(RegistrationActivity.this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected RegisterResponse doInBackground(ArrayList<String> ... params) {
			RegisterResponse registerResponse = null;
			// Indices 0, 1 and 2 are the phone, password and email in the order the click handler
			// adds them; a null or empty response leaves the result null.
			String data = HttpConnector.register(params[0].get(0), params[0].get(1), params[0].get(2));
			if (data != null && data.length() > 0) {
				registerResponse = XmlParser.getRegisterResponse(data);
			}
			return registerResponse;
		}

		@Override
		protected void onPostExecute(RegisterResponse result) { 
			super.onPostExecute(result);
			dialog.dismiss();
			if (result != null) {
				// Both result and reason are compared by calling equals on them, so the parser
				// must fill both. A FAIL with a reason outside the four listed shows nothing.
				if(result.result.equals("FAIL")) {
					if (result.reason.equals("Validation Fail")) {
						Utils.showAlert(RegistrationActivity.this, getString(R.string.warning), "Бүртгэл амжилтгүй!");
					}else if(result.reason.equals("User Exists")){
						Utils.showAlert(RegistrationActivity.this, getString(R.string.warning), "Дугаар бүртгэлтэй байна!");
					}else if(result.reason.equals("Email Exists")){
						Utils.showAlert(RegistrationActivity.this, getString(R.string.warning), "И-Мэйл хаяг бүртгэлтэй байна!");
					}else if(result.reason.equals("Create Failed")){
						Utils.showAlert(RegistrationActivity.this, getString(R.string.warning), "Бүртгэл амжилтгүй!");
					}

				}else if(result.result.equals("SUCCESS")) {
					Utils.setPrefsBoolean(RegistrationActivity.this, "isCode", true);
					// The phone is read again from the field at response time, trimmed, not taken
					// from the submitted list.
					Utils.setPrefsString(RegistrationActivity.this, "msisdn", editText_phone.getText().toString().trim());
					showAlertWithText(RegistrationActivity.this, getString(R.string.validation), "Мессэжээр ирсэн 4 оронтой дугаарыг хийнэ үү!");
				}

			}else{
				Utils.showAlert(RegistrationActivity.this, getString(R.string.warning), "Холболтонд алдаа гарлаа!");
				
			}
		}
	}
	/**
	 * Checks run in a fixed order: phone, email present, email format, password present, length at
	 * least 8, character pattern, confirmation present, match. Every value is trimmed first, so "
	 * abc12345 " counts as the 8 characters "abc12345".
	 */
	private boolean isValidFields() {
		boolean validationResult = false;
		 if (editText_phone.getText().toString().trim().length() == 0) { 
			Utils.showAlert(this, getString(R.string.warning), getString(R.string.needUserName));
		}else if (editText_email.getText().toString().trim().length() == 0) {
			Utils.showAlert(this, getString(R.string.warning), getString(R.string.needEmail));
		}else if (!isValidEmail(editText_email.getText().toString().trim())) {
			Utils.showAlert(this, getString(R.string.warning), getString(R.string.needEmail1));
		} else if (editText_pass1.getText().toString().trim().length() == 0) {
			Utils.showAlert(this, getString(R.string.warning), getString(R.string.needPass));
		} else if (editText_pass1.getText().toString().trim().length() < 8 ){
			Utils.showAlert(this, getString(R.string.warning), getString(R.string.needPass2));
		} else if (!editText_pass1.getText().toString().trim().matches("^(?=.*[a-zA-Z])(?=.*[0-9])[a-zA-Z0-9]+$")) {
			Utils.showAlert(this, getString(R.string.warning), getString(R.string.needPass4));
		}else if (editText_pass2.getText().toString().trim().length() == 0) {
			Utils.showAlert(this, getString(R.string.warning), getString(R.string.needPass1));
		}else if (!editText_pass1.getText().toString().trim().equals(editText_pass2.getText().toString().trim())) {
			Utils.showAlert(this, getString(R.string.warning), getString(R.string.needPass3));
		}
		else {
			validationResult = true;
		}
		return validationResult;
	}
	
	/**
	 * Null gives false; otherwise the whole text must match Android's Patterns.EMAIL_ADDRESS.
	 */
	public boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
}
