/*
 * Hosts the three-tab main screen. Footer image buttons swap ForecastFragment, DataUsageFragment
 * and BuyPackageFragment into content_frame. The "fragment" preference (1, 2 or 3) records the
 * active tab, so tapping the current tab does nothing. replaceFragment also highlights the
 * selected footer icon and shows a one-time tutorial image for each tab. A receiver registered for
 * the "mn.slide.datausage" action, sent by MainApplication.GetNotification, turns
 * MainApplication.notification into a system notification plus a QuickAction popup whose item
 * opens the buy-package tab. The options menu offers logout behind a confirmation dialog that
 * returns to MainActivity.
 */
package mn.slide.datausage;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import mn.slide.datausage.model.GetDataResponse;
import mn.slide.datausage.model.LoginResponse;
import mn.slide.datausage.model.MainForeCast;
import mn.slide.datausage.util.Utils;
import mn.slide.datausage.widget.ActionItem;
import mn.slide.datausage.widget.QuickAction;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class MainTabActivity extends RoboFragmentActivity {
	@InjectView(R.id.checkBox1)
	public ImageView forecastView;
	@InjectView(R.id.checkBox2)
	private ImageView usageView;
	@InjectView(R.id.checkBox3)
	private ImageView buyPackageView;
	@InjectView(R.id.tutorialImageView)
	private ImageView tutorialImageView;
	public boolean isClick;
	/**
	 * Read from the launching intent's "data" extra; it stays null when the activity starts
	 * without extras.
	 */
	public LoginResponse loginResponse = null;
	public List<GetDataResponse> dataResponse = null;
	/**
	 * Holds the fragment currently shown. onSaveInstanceState saves it under "mContent" and
	 * onCreate restores it.
	 */
	protected Fragment mContent;
	private BroadcastReceiver receiver;
	public MainForeCast mainForeCast;
	ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_tabs);
		// The receiver is registered before any fragment loads and unregistered in onDestroy, so
		// broadcasts reach it only while the activity exists.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				notification();
			}
		};
		registerReceiver(receiver, new IntentFilter("mn.slide.datausage"));
		// The fetch starts before this activity exists, so a text whose broadcast came before the
		// receiver was registered is shown now.
		notification();
		if (getIntent().getExtras() != null) {
			loginResponse = (LoginResponse) getIntent().getSerializableExtra(
					"data");
		}

		// A restored fragment keeps its own tag, which also selects its footer icon.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		} else {
			mContent = new DataUsageFragment();
		}
		replaceFragment(mContent.getTag() != null ? mContent.getTag() : "UseFragment", mContent, true);
		forecastView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the stored tab is already 1, the click is skipped, so no transaction runs
				// and no tutorial check happens.
				if (Utils.getPrefsInt(MainTabActivity.this, "fragment") != 1) {
					mContent = ForecastFragment.getInstance();
					replaceFragment("ForecastFragment", mContent, true);
				}
			}
		});
		usageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same guard applies for tab 2.
				if (Utils.getPrefsInt(MainTabActivity.this, "fragment") != 2) {
					mContent = DataUsageFragment.getInstance();
					replaceFragment("UseFragment", mContent, true);
				}
			}
		});
		buyPackageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same guard applies for tab 3.
				if (Utils.getPrefsInt(MainTabActivity.this, "fragment") != 3) {
					mContent = BuyPackageFragment.getInstance();
					replaceFragment("BuyPackageFragment", mContent, true);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This call must match the single registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// putFragment throws IllegalStateException when mContent is not in the fragment manager.
		// The exception is caught; super.onSaveInstanceState runs either way.
		try {
			getSupportFragmentManager().putFragment(outState, "mContent",
					mContent);
		} catch (Exception e) {
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Tag alone selects the footer icons, the tutorial and the stored tab number; keepHistory is
	 * not read. Each tutorial flag is set to false the first time its image is shown, and tapping
	 * the image hides it. An unknown tag shows the "isFirstMine" tutorial, deselects all three
	 * icons and leaves the "fragment" preference unchanged.
	 */
	public void replaceFragment(String Tag, final Fragment fragment,
			boolean keepHistory) {
		if (Tag.equals("ForecastFragment")) {
			if (Utils.getPrefsisBoolean(this, "isFirstForeCast")) {
				tutorialImageView.setVisibility(View.VISIBLE);
				tutorialImageView.setImageResource(R.drawable.tutorial2);
				tutorialImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tutorialImageView.setVisibility(View.GONE);
					}
				});
				Utils.setPrefsBoolean(this, "isFirstForeCast", false);
			}
			Utils.setPrefsInt(this, "fragment", 1);
			forecastView.setImageResource(R.drawable.footer_menu_1_selected);
			usageView.setImageResource(R.drawable.footer_menu_2);
			buyPackageView.setImageResource(R.drawable.footer_menu_3);
		} else if (Tag.equals("UseFragment")) {
			if (Utils.getPrefsisBoolean(this, "isFirstDataUsage")) {
				tutorialImageView.setVisibility(View.VISIBLE);
				tutorialImageView.setImageResource(R.drawable.tutorial4);
				tutorialImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tutorialImageView.setVisibility(View.GONE);
					}
				});
				Utils.setPrefsBoolean(this, "isFirstDataUsage", false);
			}
			Utils.setPrefsInt(this, "fragment", 2);
			forecastView.setImageResource(R.drawable.footer_menu_1);
			usageView.setImageResource(R.drawable.footer_menu_2_selected);
			buyPackageView.setImageResource(R.drawable.footer_menu_3);
		} else if (Tag.equals("BuyPackageFragment")) {
			if (Utils.getPrefsisBoolean(this, "isFirstBuPackege")) {
				tutorialImageView.setVisibility(View.VISIBLE);
				tutorialImageView.setImageResource(R.drawable.tutorial3);
				tutorialImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tutorialImageView.setVisibility(View.GONE);
					}
				});
				Utils.setPrefsBoolean(this, "isFirstBuPackege", false);
			}
			Utils.setPrefsInt(this, "fragment", 3);
			forecastView.setImageResource(R.drawable.footer_menu_1);
			usageView.setImageResource(R.drawable.footer_menu_2);
			buyPackageView.setImageResource(R.drawable.footer_menu_3_selected);
		} else {
			if (Utils.getPrefsisBoolean(this, "isFirstMine")) {
				tutorialImageView.setVisibility(View.VISIBLE);
				tutorialImageView.setImageResource(R.drawable.tutorial1);
				tutorialImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tutorialImageView.setVisibility(View.GONE);
					}
				});
				Utils.setPrefsBoolean(this, "isFirstMine", false);
			}
			forecastView.setImageResource(R.drawable.footer_menu_1);
			usageView.setImageResource(R.drawable.footer_menu_2);
			buyPackageView.setImageResource(R.drawable.footer_menu_3);
		}

		// A fragment already shown under the tag is left as it is: replacing a fragment with
		// itself would take it out of the frame.
		if (getSupportFragmentManager().findFragmentByTag(Tag) != fragment) {
			mContent = fragment;
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment, Tag).commit();
		}
	}

	/**
	 * Posts a notification with id 1, so each new one replaces the previous one, and cancel(1)
	 * elsewhere removes it. It flashes a red LED 300 ms on and 300 ms off. Tapping it opens
	 * MainActivity through a PendingIntent with request code 0 and no flags.
	 */
	private void notification(String content) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.header_back;
		CharSequence tickerText = content;
		CharSequence contentTitle = "Data Usage";
		CharSequence contentText = content;
		long when = System.currentTimeMillis();

		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// The platform no longer has setLatestEventInfo; the builder sets the same icon, texts and
		// intent.
		final Notification notification = new Notification.Builder(this)
				.setSmallIcon(icon).setTicker(tickerText).setWhen(when)
				.setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(contentIntent).build();
		notification.ledARGB = Color.RED;
		notification.ledOffMS = 300;
		notification.ledOnMS = 300;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		notificationManager.notify(1, notification);

	}

	/**
	 * Runs from the receiver on the main thread. It shows both the system notification and the
	 * popup, and clears the shared text only inside the posted runnable, after the popup is shown.
	 */
	private void notification() {
		if (MainApplication.notification != null
				&& MainApplication.notification.length() > 0) {
			notification(MainApplication.notification);
			final ActionItem nextItem = new ActionItem(2,
					MainApplication.notification);
			if (nextItem == null || nextItem.getTitle() == null
					|| nextItem.getTitle().length() <= 0) {
				return;
			}
			final QuickAction quickAction = new QuickAction(this, 1);
			quickAction.addActionItem(nextItem);
			// Posting to forecastView delays show() until the view's message queue runs it, after the
			// current callback has returned.
			forecastView.post(new Runnable() {

				@Override
				public void run() {
					// post already runs on the UI thread, so runOnUiThread executes this body at
					// once.
					MainTabActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							quickAction.show(forecastView);
							MainApplication.notification = null;
						}
					});
				}
			});
			// Both listeners are set before the posted runnable can run, because everything here
			// runs on the main thread; they are in place when the popup appears.
			quickAction
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						@Override
						public void onItemClick(QuickAction source, int pos,
								int actionId) {

							// Action id 2 matches the single ActionItem. Choosing it removes
							// notification 1 and switches to the buy-package tab.
							if (actionId == 2) {
								NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.cancel(1);
								replaceFragment("BuyPackageFragment",
										BuyPackageFragment.getInstance(), true);
							}

						}
					});
			quickAction
					.setOnDismissListener(new MainTabActivity.PopupDismissListener());
		}
	}

	/**
	 * Dismissing the popup also cancels notification 1, so the popup and the system notification
	 * go away together.
	 */
	private class PopupDismissListener implements QuickAction.OnDismissListener {
		@Override
		public void onDismiss() {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logout, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Only the logout item opens the dialog. The method returns true for every item, marking
		// all of them handled.
		case R.id.logout:
			showAlert(this, null, "Та програмаас гарах уу?");
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * A null title leaves the dialog without a title. The positive button sets "isLogin" to false,
	 * stores the current time under "time", opens MainActivity and finishes this activity. The
	 * negative button only closes the dialog.
	 */
	public void showAlert(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Тийм", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int btn) {
				Utils.setPrefsBoolean(MainTabActivity.this, "isLogin", false);
				Utils.setPrefsLong(MainTabActivity.this, "time",
						(System.currentTimeMillis()));
				Intent intentTop = new Intent(MainTabActivity.this, MainActivity.class);
				startActivity(intentTop);
				finish();
			}
		});
		builder.setNegativeButton("Үгүй", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int btn) {

			}
		});
		builder.show();
	}
}
