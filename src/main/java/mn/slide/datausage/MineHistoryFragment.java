/*
 * Shows the signed-in number's purchase history as a list grouped under sticky month headers. When
 * the activity is created, it reuses histories cached on the host MainTabActivity's loginResponse
 * if any exist. Otherwise it runs GetData in the background with the stored token and msisdn, and
 * the parsed list is cached back onto the activity before being bound to MineAdapter. The adapter
 * picks each row's label, icons and capacity text from data_usage and DATA_TYPE, and groups rows
 * by a year-month key taken from BEGIN_DATE. Back returns to the screen recorded under the
 * "fragment" preference, and logout asks for confirmation before restarting MainActivity.
 */
package mn.slide.datausage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mn.slide.datausage.connection.HttpConnector;
import mn.slide.datausage.connection.XmlParser;
import mn.slide.datausage.model.GetHistory;
import mn.slide.datausage.model.LoginResponse;
import mn.slide.datausage.util.Utils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class MineHistoryFragment extends RoboFragment{
	@InjectView(R.id.stickyListHeadersListView) private StickyListHeadersListView headersListView;
	@InjectView(R.id.titleTxt) private TextView titleTextView;
	@InjectView(R.id.back) private ImageView backButton;
	@InjectView(R.id.logout) private TextView logoutButton;

	/**
	 * Host stored in onAttach; every listener, dialog and adapter here uses it, so it must be set
	 * before onActivityCreated runs.
	 */
	private Activity mActivity;
	/**
	 * Lazily created shared instance handed out by getInstance; nothing here ever resets it to
	 * null.
	 */
	private static MineHistoryFragment instance = null;
	private MainTabActivity activity;
	/**
	 * Shared by GetData and onPause so that pausing mid-load dismisses the progress dialog;
	 * nulling it there makes onPostExecute skip its own dismiss.
	 */
	private ProgressDialog dialog = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	public static MineHistoryFragment getInstance() {
		if (instance == null) {
			instance = new MineHistoryFragment();
		}

		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mine_history, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		titleTextView.setText(Utils.getPrefsString(mActivity, "msisdn"));

		// The host must be a MainTabActivity; its loginResponse field acts as the history cache
		// that outlives this fragment.
		activity = (MainTabActivity)mActivity;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The "fragment" preference records the previous screen: 1 is forecast, 2 is
				// usage, 3 is package purchase, and any other value falls back to usage.
				if(Utils.getPrefsInt(mActivity, "fragment")==1){
					activity.replaceFragment("ForecastFragment", new ForecastFragment(), true);					
				}else if(Utils.getPrefsInt(mActivity, "fragment")==2){
					activity.replaceFragment("UseFragment", new DataUsageFragment(), true);	
				}else if(Utils.getPrefsInt(mActivity, "fragment")==3){
					activity.replaceFragment("BuyPackageFragment", new BuyPackageFragment(), true);	
				}else{
					activity.replaceFragment("UseFragment", new DataUsageFragment(), true);	
				}
			}
		});
		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showAlert(mActivity, null, "Та програмаас гарах уу?");
			}
		});
		// Only a non-empty cached list is reused; an empty or missing one triggers a fresh fetch.
		if(activity.loginResponse!=null && activity.loginResponse.getHistories!=null && activity.loginResponse.getHistories.size()>0){
			headersListView.setAdapter(new MineAdapter(mActivity, activity.loginResponse.getHistories));
		}else{
			// The Pair carries the token first and msisdn second, which is the order
			// doInBackground passes them on.
			new GetData().execute(new Pair<String, String>(Utils.getPrefsString(mActivity, "token"), Utils.getPrefsString(mActivity, "msisdn")));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (dialog != null) 
			dialog.dismiss();
		dialog = null;
	}
	
	/**
	 * The positive button clears "isLogin", stores the current time under "time", starts
	 * MainActivity and finishes the host; the negative button only closes the dialog.
	 */
	public void showAlert(Context context, String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Тийм", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.setPrefsBoolean(mActivity, "isLogin", false);
				Utils.setPrefsLong(mActivity, "time", System.currentTimeMillis());
				Intent intentTop = new Intent(mActivity, MainActivity.class);
		        startActivity(intentTop);
				mActivity.finish();
			}
		});
		builder.setNegativeButton("Үгүй", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}


	private class GetData extends AsyncTask<Pair<String, String>, Void, List<GetHistory>> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mActivity);
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
		}

		@Override
		protected List<GetHistory> doInBackground(Pair<String, String>... params) {
			List<GetHistory> dataResponses = null;

			// A null or empty response leaves the result null.
			String data = HttpConnector.getDynamicFunction(mActivity, params[0].first, params[0].second, 5);
			if(data!=null && data.length()>0) {
				dataResponses = XmlParser.getHistories(data);
			}
			return dataResponses;
		}

		@Override
		protected void onCancelled () {
			// Cancelling aborts the in-flight request through HttpConnector before the base
			// handling.
			HttpConnector.abortConnection();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(List<GetHistory> result) {
			super.onPostExecute(result);

			if (dialog != null) 
				dialog.dismiss();
			// A null or empty result only dismisses the dialog, and the list keeps whatever
			// adapter it already had.
			if(result != null && result.size() > 0) {
				if(activity.loginResponse==null){
					activity.loginResponse = new LoginResponse();
				}
				if(activity.loginResponse.getHistories==null){
					activity.loginResponse.getHistories = new ArrayList<GetHistory>();
				}
				// Caching the list on the activity lets a later onActivityCreated bind it without
				// another request.
				activity.loginResponse.getHistories = (ArrayList<GetHistory>)result;
				headersListView.setAdapter(new MineAdapter(mActivity, result));
			}
		}
	}

	/**
	 * Holds the four views found when a row is inflated; stored as the row's tag so recycled rows
	 * skip findViewById.
	 */
	public static class ViewHolder {
		public TextView buyPackage_name;
		public TextView buyPackage_buttonText;
		public ImageView buyPackage_button;
		public ImageView buyPackage_arrow;
	}

	private class MineAdapter extends ArrayAdapter<GetHistory> implements StickyListHeadersAdapter{
		/**
		 * Parses dashed BEGIN_DATE values such as "05-Mar-15" with English month names.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yy", Locale.US);
		private final List<GetHistory> items;

		public MineAdapter(Activity context, List<GetHistory> items) {
			super(context, R.layout.cell_buypackage, items);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public GetHistory getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			GetHistory item = getItem(position);

			ViewHolder holder ;
			if (rowView == null) {
				rowView = mActivity.getLayoutInflater().inflate(R.layout.row_data_history, parent, false);
				holder = new ViewHolder();
				holder.buyPackage_name = (TextView) rowView.findViewById(R.id.textView_name);
				holder.buyPackage_buttonText = (TextView) rowView.findViewById(R.id.textView_buttonText);
				holder.buyPackage_button = (ImageView)rowView.findViewById(R.id.imageView_button);
				holder.buyPackage_arrow = (ImageView)rowView.findViewById(R.id.imageView_sum);
				rowView.setTag(holder);
			}else{
				holder = (ViewHolder) rowView.getTag();
			}

			// Icon and capacity text come from DATA_TYPE first; the facebook and twitter branches
			// below then overwrite the icon and blank the text, so this order matters.
			holder.buyPackage_button.setImageResource(MainApplication.getPackageImageName(item.DATA_TYPE));
			if(item.data_usage.equalsIgnoreCase("facebook")){
				holder.buyPackage_name.setText("Facebook");
			}else if(item.data_usage.equalsIgnoreCase("twitter")){
				holder.buyPackage_name.setText("Twitter");
			}else{
				holder.buyPackage_name.setText("Дата багц");
			}
			
			holder.buyPackage_buttonText.setText(MainApplication.getPackageCapacity(item.DATA_TYPE));

			if(item.data_usage.equalsIgnoreCase("facebook")){
				holder.buyPackage_buttonText.setText("");
				holder.buyPackage_button.setImageResource(R.drawable.facebook);
			}else if(item.data_usage.equalsIgnoreCase("twitter")){
				holder.buyPackage_buttonText.setText("");
				holder.buyPackage_button.setImageResource(R.drawable.twitter);
			}

			// Sale, facebook and twitter rows share one arrow image, "gg" gets its own, and every
			// other data_usage value gets the gift image.
			if(item.data_usage.equalsIgnoreCase("sale") || item.data_usage.equalsIgnoreCase("facebook") || item.data_usage.equalsIgnoreCase("twitter")){
				holder.buyPackage_arrow.setImageResource(R.drawable.sags_buyd);
			}else{
				if (item.data_usage.equalsIgnoreCase("gg")) {
					holder.buyPackage_arrow.setImageResource(R.drawable.gg);
				}else{
					holder.buyPackage_arrow.setImageResource(R.drawable.sags_gift);	
				}				
			}
			return rowView;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			// Header text is month/year: "05-Mar-15" parses to "03/2015", and an undashed
			// "20150305" becomes "03" + "/" + "2015". An undashed value shorter than six
			// characters sets no text, so a recycled header keeps its old label; a parse failure
			// is only logged.
			View rowView = convertView;
			GetHistory item = getItem(position);
			if(rowView == null)
			{
				rowView = mActivity.getLayoutInflater().inflate(R.layout.list_header, parent, false);
			}
			TextView headerView=(TextView)rowView.findViewById(R.id.headerTxt);
			try {
				if(item.BEGIN_DATE!=null){
					if(item.BEGIN_DATE.split("-").length>1){
						Date date = dateFormat.parse(item.BEGIN_DATE);
						SimpleDateFormat format = new SimpleDateFormat("MM/yyyy", Locale.US);
						headerView.setText(format.format(date));	
					}else{
						if(item.BEGIN_DATE.length()>=6){
							headerView.setText(item.BEGIN_DATE.substring(4, 6) +"/" +item.BEGIN_DATE.substring(0, 4));
						}
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return rowView;
		}

		@Override
		public long getHeaderId(int position) {
			// The sticky-header list puts consecutive rows with equal ids under one header, so
			// this key must track the month that getHeaderView shows. A dashed date is keyed by
			// year then month part, so "05-Mar-15" hashes "15Mar". An undashed date uses its first
			// six characters, so "20150305" hashes "201503". Shorter values hash whole.
			GetHistory item = getItem(position);
			if(item.BEGIN_DATE!=null){
				if(item.BEGIN_DATE.split("-").length>1){
					return (item.BEGIN_DATE.split("-")[2] + "" + item.BEGIN_DATE.split("-")[1]).hashCode();
				}else{
					if(item.BEGIN_DATE.length()>=6){
						return item.BEGIN_DATE.substring(0, 6).hashCode();
					}else{
						return item.BEGIN_DATE.hashCode();
					}
				}
			}
			return item.BEGIN_DATE.hashCode();
		}
	}
}
