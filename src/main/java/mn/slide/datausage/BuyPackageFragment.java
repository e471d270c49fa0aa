/*
 * Shows the packages that can be bought in a sticky-header list, loading them from the network
 * once and caching the result on the host MainTabActivity's dataResponse field. onActivityCreated
 * logs a screen view and installs an empty adapter. It then either reuses the cached list or
 * starts GetData with the saved token and msisdn. GetData fetches and parses on a background
 * thread and installs a filled adapter when the result passes its checks. Tapping a row opens
 * BuyActivity with that package, and the back button switches to MineHistoryFragment. The host
 * activity must be a MainTabActivity.
 */
package mn.slide.datausage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import mn.slide.datausage.connection.HttpConnector;
import mn.slide.datausage.connection.XmlParser;
import mn.slide.datausage.model.GetDataResponse;
import mn.slide.datausage.util.Utils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class BuyPackageFragment extends RoboFragment {
	/**
	 * A shared instance, created on the first getInstance call and returned by every later call.
	 */
	private static BuyPackageFragment instance = null;
	/**
	 * Set in onAttach and used as the context for dialogs, adapters, preferences and the cast to
	 * MainTabActivity.
	 */
	private Activity mActivity;
	private BuyPackageAdapter adapter;

	/**
	 * Held on the fragment rather than in GetData so that onPause can dismiss it while a load is
	 * still running.
	 */
	private ProgressDialog dialog = null;

	@InjectView(R.id.back)
	private ImageView backButton;

	@InjectView(R.id.listview)
	private StickyListHeadersListView listView;

	@InjectView(R.id.back1)
	private ImageView refreshView;

	@InjectView(R.id.titleTxt)
	private TextView titleTextView;
	private MainTabActivity activity = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	public static BuyPackageFragment getInstance() {
		if (instance == null) {
			instance = new BuyPackageFragment();
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_buypackage,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		Tracker t = ((MainApplication) getActivity().getApplication())
				.getTracker(MainApplication.TrackerName.APP_TRACKER);
		t.setScreenName("BuyPackageFragment");
		t.send(new HitBuilders.AppViewBuilder().build());
		refreshView.setVisibility(View.INVISIBLE);
		titleTextView.setText("БАГЦ ХУДАЛДАН АВАХ");
		// This placeholder adapter has a null list, so the list shows no rows until data arrives.
		listView.setAdapter(new BuyPackageAdapter(mActivity, null));
		activity = (MainTabActivity) mActivity;
		// A non-null cached list skips the request. Only a GetData result that passes its checks
		// sets this field.
		if (activity.dataResponse == null) {
			new GetData().execute(new Pair<String, String>(Utils.getPrefsString(
					mActivity, "token"), Utils.getPrefsString(mActivity,
					"msisdn")));
		} else {
			adapter = new BuyPackageAdapter(mActivity, activity.dataResponse);
			listView.setAdapter(adapter);
		}
		listener();
	}

	private void listener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows exist only after a filled adapter was assigned to this field, so a tap
				// always finds it set.
				final GetDataResponse item = adapter.getItem(position);
				Intent intent = new Intent(mActivity, BuyActivity.class);
				// The package travels as a Serializable extra, which BuyActivity reads back under
				// the same "item" key.
				intent.putExtra("item", item);
				startActivity(intent);

			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The value 3 is stored under "fragment" before the switch to MineHistoryFragment.
				Utils.setPrefsInt(mActivity, "fragment", 3);
				activity.replaceFragment("MineHistoryFragment",
						MineHistoryFragment.getInstance(), true);
			}
		});
	}

	private class GetData extends
			AsyncTask<Pair<String, String>, Void, List<GetDataResponse>> {
		/**
		 * True only when the reply contains the no-token XML. In that case the list stays null and
		 * onPostExecute shows Utils.createAlert.
		 */
		private boolean isNo = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so it stays up until onPostExecute or onPause dismisses it.
			dialog = new ProgressDialog(mActivity);
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.loading));
			dialog.show();

		}

		@Override
		protected List<GetDataResponse> doInBackground(
				Pair<String, String>... params) {
			List<GetDataResponse> dataResponses = null;
			// params[0] carries the token as first and the msisdn as second, matching the Pair
			// built in onActivityCreated.
			String data = HttpConnector.getDynamicFunction(mActivity,
					params[0].first, params[0].second, 3);
			if (data != null && data.length() > 0) {
				if (data.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?><results><data>no token</data></results>")) {
					isNo = true;
				} else {
					isNo = false;
					dataResponses = XmlParser.getDataResponses(data);
				}
			}

			return dataResponses;
		}

		@Override
		protected void onPostExecute(List<GetDataResponse> result) {
			super.onPostExecute(result);
			// onPause may already have cleared the field, so it is checked before dismissing.
			if (dialog != null) {
				dialog.dismiss();
			}
			if (isNo) {
				Utils.createAlert(mActivity);
			} else {
				// The result is used only if it is non-empty and its first item has a non-empty
				// name. Otherwise the empty list stays and no message is shown.
				if (result != null && result.size() > 0 && mActivity != null
						&& result.get(0).name != null
						&& result.get(0).name.length() > 0) {
					activity.dataResponse = result;
					adapter = new BuyPackageAdapter(mActivity,
							activity.dataResponse);
					listView.setAdapter(adapter);
				}
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (dialog != null) {
			dialog.dismiss();
		}
		// Clearing the field makes a later onPostExecute skip the dismiss.
		dialog = null;
	}
}
