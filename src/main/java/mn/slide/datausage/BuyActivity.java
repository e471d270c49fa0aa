/*
 * Shows one data package from the launching intent as a purchase dialog and buys it once the user
 * re-enters a password. onCreate fills the labels from the GetDataResponse stored under "item" and
 * wires the cancel and buy views. The buy view opens setPassword, which compares the typed text
 * with the saved "pass" preference. Only on a match does it start SetData with the package's
 * on_code. SetData sends the request with the saved token and msisdn off the main thread, then
 * shows a success alert, the server's message or a connection-error alert.
 */
package mn.slide.datausage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import mn.slide.datausage.connection.HttpConnector;
import mn.slide.datausage.connection.XmlParser;
import mn.slide.datausage.model.GetDataResponse;
import mn.slide.datausage.util.Utils;

import roboguice.inject.InjectView;

public class BuyActivity extends BaseActivity
{

	@InjectView(R.id.daymb)
	public TextView dayView;
	@InjectView(R.id.nightmb)
	public TextView nightView;

	@InjectView(R.id.time)
	public TextView timeView;

	@InjectView(R.id.time2)
	public TextView timeView2;

	@InjectView(R.id.une)
	public TextView uneView;

	@InjectView(R.id.une2)
	public TextView uneView2;

	@InjectView(R.id.imageView_button)
	public ImageView imageView_button;

	@InjectView(R.id.textView_buttonText)
	public TextView textView_buttonText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_dialog);
		// The extra must be present and must be a GetDataResponse, because every field read below
		// dereferences response.
		final GetDataResponse response = (GetDataResponse) getIntent().getSerializableExtra("item");
		// The exact string "1000000 MB" is shown as the infinity sign, and any other size, such as
		// "500 MB", is shown unchanged.
		if (response.data_size.equals("1000000 MB"))
		{
			textView_buttonText.setText("∞");
		}
		else
		{
			textView_buttonText.setText(response.data_size);
		}

		// Matching on the name picks the layout. The first marker shows separate day and night
		// amounts with their icons, and the next two show only an icon and a name in dayView. Any
		// other name hides the four upper labels and moves the price and time to the second pair,
		// uneView2 and timeView2.
		if (response.name.contains("Шөнийн"))
		{
			dayView.setText(response.data_day);
			dayView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.day, 0, 0, 0);

			nightView.setText(response.data_night);
			nightView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.night, 0, 0, 0);

		}
		else if (response.name.contains("Facebook"))
		{
			dayView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.facebook, 0, 0, 0);
			dayView.setText("Facebook");

			nightView.setVisibility(View.INVISIBLE);
		}
		else if (response.name.contains("Twitter"))
		{
			dayView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twitter, 0, 0, 0);
			dayView.setText("Twitter");
			nightView.setVisibility(View.INVISIBLE);
		}
		else
		{
			dayView.setVisibility(View.INVISIBLE);
			nightView.setVisibility(View.INVISIBLE);
			uneView.setVisibility(View.INVISIBLE);
			timeView.setVisibility(View.INVISIBLE);
			uneView2.setVisibility(View.VISIBLE);
			timeView2.setVisibility(View.VISIBLE);
		}

		// The image is chosen from the size string, so a given size gets the same image here and
		// in the list adapter.
		imageView_button.setImageResource(Utils.getPackageImageNameBySize(response.data_size));
		// Type "gg", in any case, overrides the layout chosen above. It restores the first price
		// and time pair, shows the size in dayView, and shows the raw price with a GG suffix
		// instead of the formatted ₮ amount.
		if (response.type.equalsIgnoreCase("gg"))
		{
			uneView2.setVisibility(View.INVISIBLE);
			timeView2.setVisibility(View.INVISIBLE);

			uneView.setVisibility(View.VISIBLE);
			timeView.setVisibility(View.VISIBLE);

			dayView.setVisibility(View.VISIBLE);
			dayView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gg_bagc, 0, 0, 0);
			dayView.setText(response.data_size);
			if (uneView.getVisibility() == View.VISIBLE)
			{
				uneView.setText(response.price + " GG");
			}
			else
			{
				uneView2.setText(response.price + " GG");

			}
		}
		else
		{
			// The price goes to whichever label the name branch left visible. For example, a
			// non-gg package that took the last name branch is priced in uneView2.
			if (uneView.getVisibility() == View.VISIBLE)
			{
				uneView.setText(Utils.formatPrice(response.price) + " ₮");
			}
			else
			{
				uneView2.setText(Utils.formatPrice(response.price) + " ₮");
			}
		}

		// The time goes to the same pair as the visible price label, so price and time always show
		// together.
		if (uneView.getVisibility() == View.VISIBLE)
		{
			timeView.setText(response.currenttime);

		}
		else
		{
			timeView2.setText(response.currenttime);
		}

		findViewById(R.id.cuclah).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// No request is sent from here; buying always goes through the password dialog first.
		findViewById(R.id.avah).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setPassword(response);

			}
		});
	}

	/**
	 * Builds a dialog around a masked text field. Only the Ok button checks the input, and leaving
	 * the dialog any other way sends nothing.
	 */
	private void setPassword(final GetDataResponse response)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText editTextValidation = new EditText(this);
		editTextValidation.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);
		editTextValidation.setTransformationMethod(PasswordTransformationMethod.getInstance());
		builder.setView(editTextValidation);
		builder.setMessage("Та нууц үгээ оруулна уу!");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Input that is empty or only whitespace shows a warning and sends no request.
				if (editTextValidation.getText().toString().trim().length() > 0)
				{
					// hiding soft keyboard
					InputMethodManager inputMethodManager = (InputMethodManager) BuyActivity.this
							.getSystemService(INPUT_METHOD_SERVICE);
					if (inputMethodManager != null)
					{
						inputMethodManager.hideSoftInputFromWindow(editTextValidation.getWindowToken(), 0);
					}
					// The trimmed input must equal the password saved under "pass". On a match,
					// the package's on_code becomes the only argument SetData reads.
					if (Utils.getPrefsString(BuyActivity.this, "pass").equals(editTextValidation.getText().toString().trim()))
					{
						new SetData().execute(response.on_code);
					}
					else
					{
						Utils.showAlert(BuyActivity.this, BuyActivity.this.getString(R.string.warning),
								"Таны оруулсан нууц үг буруу байна!");
					}
				}
				else
				{
					Utils.showAlert(BuyActivity.this, BuyActivity.this.getString(R.string.warning),
							"Та нууц үгээ оруулна уу!");
				}
			}
		});

		builder.show();
	}

	/**
	 * Sends the purchase request for one on_code. dialogShow and dialogHide run on the main thread
	 * around the network call made in doInBackground.
	 */
	private class SetData extends AsyncTask<String, Void, String>
	{
		/**
		 * Set in doInBackground and read in onPostExecute. When it is true, the no-token alert
		 * replaces any other outcome.
		 */
		private boolean isNo;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialogShow();
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			String data = HttpConnector.setData(BuyActivity.this, Utils.getPrefsString(BuyActivity.this, "token"), Utils.getPrefsString(BuyActivity.this, "msisdn"), arg0[0]);
			Log.d("data", "data" + data);
			// An empty reply is turned into null, so onPostExecute treats an empty reply and no
			// reply the same way, as a connection error.
			if (data != null && data.length() > 0)
			{
				// This is an exact substring match on the whole XML text, so a no-token reply with
				// different spacing or a different declaration is not recognised here.
				if (data.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?><results><data>no token</data></results>"))
				{
					isNo = true;
				}
				else
				{
					isNo = false;
				}
			}
			else
			{
				data = null;
			}

			return data;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			dialogHide();
			if (isNo)
			{
				Utils.createAlert(BuyActivity.this);
			}
			else
			{
				if (result != null)
				{
					String success = XmlParser.getSuccess(result);
					// Code "000" means success, and any other value from the parser is shown to
					// the user unchanged as the message.
					if (success.equalsIgnoreCase("000"))
					{
						Utils.showAlert(BuyActivity.this, "", "Амжилттай");
					}
					else
					{
						Utils.showAlert(BuyActivity.this, "", success);
					}
				}
				else
				{
					Utils.showAlert(BuyActivity.this, BuyActivity.this.getString(R.string.warning),
							"Холболтонд алдаа гарлаа!");
				}
			}

		}
	}

}
