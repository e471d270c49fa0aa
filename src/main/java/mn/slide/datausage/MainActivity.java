/*
 * Login screen. It checks the fields, logs in through ClientConnection.login and, on success,
 * stores msisdn, token, pass and isLogin, starts the notification fetch and opens MainTabActivity
 * with the parsed LoginResponse as the "data" extra. It links to registration and to the
 * forgotten-password page. Started with the "isCode" extra, it first asks for the SMS code.
 */
package mn.slide.datausage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.SQLException;

import mn.slide.datausage.connection.ClientConnection;
import mn.slide.datausage.connection.ServiceClient;
import mn.slide.datausage.connection.XmlParser;
import mn.slide.datausage.model.ErrorConnection;
import mn.slide.datausage.model.LoginResponse;
import mn.slide.datausage.util.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;

/**
 * Uses the inherited context and the dialogShow/dialogHide loading dialog; login hides that dialog
 * first on both callback paths, so it never stays up after a reply or a failure.
 */
public class MainActivity extends BaseActivity {
	@InjectView(R.id.login_editText_phoneNumber) private EditText editText_phone;
	@InjectView(R.id.login_editText_pass) private EditText editText_pass;
	@InjectView(R.id.login_button) private Button loginButton;
	@InjectView(R.id.registration) private TextView registrationView;
	@InjectView(R.id.forget_pass) private TextView forgetPassView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values are trimmed, so a field holding only spaces counts as empty, and the
				// trimmed text is what gets sent and later stored.
				String msisdn = editText_phone.getText().toString().trim();
				String pass = editText_pass.getText().toString().trim();
				// The phone is checked before the password, so with both fields empty only the
				// username warning appears.
				if (msisdn.length() == 0) {
					Utils.showAlert(context, getString(R.string.warning), getString(R.string.needUserName));
				} else if (pass.length() == 0) {
					Utils.showAlert(context, getString(R.string.warning), getString(R.string.needPass));
				} else {
					login(msisdn, pass);
				}
			}
		});
		registrationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, RegistrationActivity.class));
			}
		});
		forgetPassView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceClient.FORGET_PASS)));
			}
		});

		// The extra defaults to false, so a normal launch shows no code prompt.
		if (getIntent().getBooleanExtra("isCode", false)) {
			showAlertWithText(context, getString(R.string.validation), "Мессэжээр ирсэн 4 оронтой дугаарыг хийнэ үү!");
		}
	}

	private void login(final String msisdn, final String pass) {
		dialogShow();
		// This client's callback takes a String, so the body arrives as raw text and is parsed
		// here with XmlParser.
		ClientConnection client = ServiceClient.getInstance().getClientString(context, ClientConnection.class);
		client.login(msisdn, pass, new Callback<String>() {
			@Override
			public void success(String data, Response response) {
				dialogHide();
				// A missing body is handled like a failed request: error code 1 is stored and the
				// connection alert shows.
				if (data == null) {
					connectionError();
					return;
				}
				LoginResponse loginResponse = XmlParser.getLoginResponse(data);
				// Only the text "true", in any letter case, counts as a successful login; any
				// other value shows the wrong number or password alert.
				if (loginResponse.Ssuccess.equalsIgnoreCase("true")) {
					// commit writes each value before MainTabActivity starts, so the next screen
					// and later launches can read them.
					Utils.setPrefsString(context, "msisdn", msisdn);
					Utils.setPrefsString(context, "token", loginResponse.token);
					Utils.setPrefsString(context, "pass", pass);
					Utils.setPrefsBoolean(context, "isLogin", true);
					((MainApplication) getApplication()).getNotificationExecute();
					Intent intent = new Intent(context, MainTabActivity.class);
					// putExtra only accepts LoginResponse if it is Serializable or Parcelable.
					intent.putExtra("data", loginResponse);
					startActivity(intent);
					// Finishing here takes the login screen off the back stack, so Back from the
					// tabs does not return to it.
					finish();
				} else {
					Utils.showAlert(context, getString(R.string.warning), "Утасны дугаар эсвэл нууц үг буруу байна!");
				}
			}

			@Override
			public void failure(RetrofitError error) {
				dialogHide();
				// Any transport or conversion error gets the same handling as a missing body.
				connectionError();
			}
		});
	}

	/**
	 * Stores error code 1 for the next start to send, as the other screens do, and tells the user.
	 */
	private void connectionError() {
		try {
			ErrorConnection error = new ErrorConnection();
			error.errorCode = 1;
			// If the row cannot be stored, the error is only printed and the alert below still
			// shows.
			new DatabaseHelper(context).getErrorDao().create(error);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Utils.showAlert(context, getString(R.string.warning), getString(R.string.errorConnection));
	}
}
