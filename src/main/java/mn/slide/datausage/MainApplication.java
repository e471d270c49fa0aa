/*
 * Holds app-wide state and startup work. On creation, if a subscriber number is stored, it sends
 * every stored ErrorConnection code to the server through the Retrofit client, and removes each
 * row the server has taken. Two AsyncTasks
 * fetch server XML when asked. One stores a notification text in the static notification field and
 * broadcasts the "mn.slide.datausage" action so the open screen can show it. The other parses the
 * data-type list into the static dataTypes list. The static package helpers read that list, so
 * they return "-" or the default image until GetDataTypes has finished.
 */
package mn.slide.datausage;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Xml;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import mn.slide.datausage.connection.ClientConnection;
import mn.slide.datausage.connection.HttpConnector;
import mn.slide.datausage.connection.ServiceClient;
import mn.slide.datausage.connection.XmlParser;
import mn.slide.datausage.model.DataType;
import mn.slide.datausage.model.ErrorConnection;
import mn.slide.datausage.util.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainApplication extends Application {
	public enum TrackerName {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
	}

	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	/**
	 * Creates one Tracker per TrackerName on first request and caches it in mTrackers. The method
	 * is synchronized so two threads asking for the same name cannot both create one. APP_TRACKER
	 * is built from the property id; the other two come from their XML configs.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(PROPERTY_ID);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			} else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			mTrackers.put(trackerId, t);
			return t;

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Written by GetNotification on a background thread, then read and cleared by MainTabActivity;
	 * null or empty means nothing is pending.
	 */
	public static String notification = null;

	public static List<DataType> getDataTypes() {
		return dataTypes;
	}

	public void setDataTypes(List<DataType> dataTypes) {
		MainApplication.dataTypes = dataTypes;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Only a non-empty stored msisdn triggers the send, and the same number goes with every
		// error code.
		if (Utils.getPrefsString(this, "msisdn")!=null&&Utils.getPrefsString(this, "msisdn").length()>0) {
			ClientConnection client = ServiceClient.getInstance()
					.getClientString(this, ClientConnection.class);
			final DatabaseHelper dbHelper = new DatabaseHelper(this);
			try {
				List<ErrorConnection> errors = dbHelper.getErrorDao()
						.queryForAll();
				if (errors != null && errors.size() > 0) {
					for (final ErrorConnection errorConnection : errors) {
						// Each stored row produces one call; the row is removed once the server
						// has taken it, and kept for the next start on a failure.
						client.sendError(Utils.getPrefsString(this, "msisdn"),
								errorConnection.errorCode,
								new Callback<String>() {

									@Override
									public void success(String result,
											Response response) {
										try {
											dbHelper.getErrorDao().delete(errorConnection);
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void failure(RetrofitError error) {

									}
								});
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
	}

	public void getNotificationExecute() {
		new GetNotification().execute();
	}

	public void getDataTypesExecute() {
		new GetDataTypes().execute();
	}

	private class GetNotification extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String s = HttpConnector.getDynamicFunction(MainApplication.this,
					Utils.getPrefsString(MainApplication.this, "token"),
					Utils.getPrefsString(MainApplication.this, "msisdn"), 8);
			if (s != null && s.length() > 0) {
				try {
					XmlPullParser xpp = Xml.newPullParser();
					xpp.setInput(new StringReader(s));
					int eventType = xpp.getEventType();
					// Walks the response until END_DOCUMENT or a closing "results" tag, matching
					// tag names without regard to case. The first non-empty "notification" element
					// is stored and returned at once, so later ones are never read. An empty
					// element lets the scan continue. A parse or IO error ends with null.
					do {
						if (eventType == XmlPullParser.START_TAG
								&& xpp.getName().equalsIgnoreCase("notification")) {
							String noti = xpp.nextText();
							if (noti != null && noti.length() > 0) {
								notification = noti;
								return noti;
							}
						}
						eventType = xpp.next();
					} while (eventType != XmlPullParser.END_DOCUMENT
							&& !(eventType == XmlPullParser.END_TAG && xpp
							.getName().equalsIgnoreCase("results")));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The broadcast is sent only when a notification was found; MainTabActivity's receiver
			// listens for this action.
			if (result != null && result.length() > 0) {
				Intent intent = new Intent();
				intent.setAction("mn.slide.datausage");
				sendBroadcast(intent);
			}
		}

	}

	private class GetDataTypes extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String s = HttpConnector.getDynamicFunction(MainApplication.this,
					Utils.getPrefsString(MainApplication.this, "token"),
					Utils.getPrefsString(MainApplication.this, "msisdn"), 9);
			if (s != null && s.length() > 0) {
				// Replaces the shared list as a whole; a null or empty response leaves the
				// previous list in place.
				setDataTypes(XmlParser.getDataTypes(s));
			}
			return null;
		}

	}
	private static List<DataType> dataTypes;

	/**
	 * Each branch calls getPackageCapacity again and compares without regard to case. For example,
	 * a DataType whose sizes is "200 MB" yields mb400, and "∞" yields gb10. Every unmatched result,
	 * including "-", falls through to gb5.
	 */
	public static int getPackageImageName(String data) {
		if (getPackageCapacity(data).equalsIgnoreCase("50 mb")) {
			return R.drawable.mb100;
		} else if (getPackageCapacity(data).equalsIgnoreCase("200 mb")) {
			return R.drawable.mb400;
		} else if (getPackageCapacity(data).equalsIgnoreCase("1 gb")) {
			return R.drawable.gb2;
		} else if (getPackageCapacity(data).equalsIgnoreCase("∞")) {
			return R.drawable.gb10;
		}
		return R.drawable.gb5;
	}

	/**
	 * Does a linear, case-insensitive search on DataType.name, and the first match wins. A sizes
	 * of "1000000 MB" in any case is shown as "∞". data must be non-null because equalsIgnoreCase
	 * is called on it.
	 */
	public static String getPackageCapacity(String data) {
		if (data.equalsIgnoreCase("unlimit")) {
			return "∞";
		}

		if (getDataTypes() != null && getDataTypes().size() > 0) {
			for (DataType dataType : getDataTypes()) {
				if (dataType.name != null && dataType.name.equalsIgnoreCase(data)) {
					return dataType.sizes.equalsIgnoreCase("1000000 MB") ? "∞"
							: dataType.sizes;
				}
			}
		}
		return "-";
	}

	public static boolean isLimitedPackage(String data) {
		// Compares with the constant first, so a null data returns false instead of throwing.
		if (("package").equalsIgnoreCase(data)) {
			return true;
		}
		return false;

	}

	public static boolean isUnlimitedPackage(String data) {
		// A null data throws NullPointerException here, unlike isLimitedPackage.
		if (data.equalsIgnoreCase("unlimit")) {
			return true;
		}
		return false;
	}

	public static boolean isOpenPackage(String data) {
		// "Open" means neither "unlimit" nor "package"; for example "daily" gives true. A null
		// data throws inside isUnlimitedPackage.
		if (!isUnlimitedPackage(data) && !("package").equalsIgnoreCase(data)) {
			return true;
		}
		return false;

	}
}
