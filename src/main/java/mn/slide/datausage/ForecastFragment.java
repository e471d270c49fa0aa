/*
 * Shows a phone number's daily data-usage forecast as a bar chart with an average line, a list of
 * usage by category and a list of suggested packages to buy. After the fragment is attached,
 * onActivityCreated calls reloadData, which takes one of three paths. If the host activity already
 * holds a MainForeCast, it draws from that. Otherwise it reads the local ORMLite tables and either
 * redraws from them, asks getForeCastNew for the days after the newest stored day, or asks
 * getForeCast for a full download. Network answers arrive as raw strings, are parsed by XmlParser,
 * are written back into the shared mainForeCast and the tables, and are then drawn. getUsedData
 * fetches the category usage in parallel and fills the first list.
 */
package mn.slide.datausage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import mn.slide.datausage.connection.ClientConnection;
import mn.slide.datausage.connection.ServiceClient;
import mn.slide.datausage.connection.XmlParser;
import mn.slide.datausage.model.ErrorConnection;
import mn.slide.datausage.model.ForeCast;
import mn.slide.datausage.model.GetDataResponse;
import mn.slide.datausage.model.MainForeCast;
import mn.slide.datausage.model.UseData;
import mn.slide.datausage.util.Utils;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ForecastFragment extends RoboFragment {
	/**
	 * Progress dialog created by each forecast request. onPause dismisses it and sets it to null,
	 * and the network callbacks check for null, so a response that arrives after the pause does
	 * not touch a dismissed dialog.
	 */
	private ProgressDialog dialog = null;
	/**
	 * List of suggested packages. A tap on a row opens BuyActivity with that package.
	 */
	@InjectView(R.id.listview_bagts)
	private ListView listViewBagts;
	@InjectView(R.id.headerTxt1)
	private TextView headerTextView1;
	@InjectView(R.id.headerTxt)
	private TextView headerTextView;
	@InjectView(R.id.titleTxt)
	private TextView titleTextView;
	/**
	 * Created in onActivityCreated, so every method that uses the tables must run after that
	 * callback.
	 */
	private DatabaseHelper databaseHelper;
	@InjectView(R.id.back)
	private ImageView backButton;
	@InjectView(R.id.back1)
	private ImageView refreshView;
	/**
	 * List of usage per category, filled by AppAdapter.
	 */
	@InjectView(R.id.listview)
	private ListView listView;
	/**
	 * Container for the chart. drawGraph clears it and adds a freshly built chart view.
	 */
	@InjectView(R.id.addLayout)
	private LinearLayout addLayout;
	/**
	 * Read once in onActivityCreated. reloadData compares it with the newest stored day to decide
	 * whether the cache is from today.
	 */
	private Calendar calendar;
	/**
	 * Display width in pixels. It sizes the chart (width / 6 per bar slot) and the bars (width /
	 * 8).
	 */
	private int width;
	/**
	 * Set in onAttach. Its mainForeCast field is the in-memory cache that reloadData reads and
	 * that the success callbacks here replace or fill.
	 */
	private MainTabActivity mActivity;
	/**
	 * Single shared fragment object handed out by getInstance.
	 */
	private static ForecastFragment instance = null;

	/**
	 * Creates the fragment on the first call and returns that same object on later calls, so
	 * switching back to this screen reuses it rather than building a new one.
	 */
	public static ForecastFragment getInstance() {
		if (instance == null)
			instance = new ForecastFragment();
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is hosted by any activity other than
		// MainTabActivity.
		mActivity = (MainTabActivity) activity;
	}

	/**
	 * Android re-creates fragments through a public no-argument constructor, so this one has to
	 * stay.
	 */
	public ForecastFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_forecast, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (dialog != null)
			dialog.dismiss();
		// Nulling the field is what the callbacks' dialog != null checks rely on.
		dialog = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reports a screen view to the app's analytics tracker each time the fragment's activity
		// is created.
		MainApplication application = (MainApplication) getActivity()
				.getApplication();
		Tracker t = application
				.getTracker(MainApplication.TrackerName.APP_TRACKER);
		t.setScreenName("ForecastFragment");
		t.send(new HitBuilders.AppViewBuilder().build());

		// calendar and databaseHelper must be set before reloadData runs, because reloadData reads
		// both.
		calendar = Calendar.getInstance();
		databaseHelper = new DatabaseHelper(mActivity);
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		// Width is taken from the default display in pixels. It is not the width of this
		// fragment's container.
		width = display.getWidth();
		titleTextView.setText("ХЭРЭГЛЭЭНИЙ ТААМАГЛАЛ");
		headerTextView.setText(getString(R.string.sanal_bolgoj_bagc));
		listViewBagts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter item is a GetDataResponse, and it is passed whole to BuyActivity
				// under the "item" extra.
				GetDataResponse item = (GetDataResponse) listViewBagts
						.getAdapter().getItem(position);
				Intent intent = new Intent(mActivity, BuyActivity.class);
				intent.putExtra("item", item);
				startActivity(intent);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Stores 1 under the "fragment" preference before swapping this screen for
				// MineHistoryFragment.
				Utils.setPrefsInt(mActivity, "fragment", 1);
				mActivity.replaceFragment("MineHistoryFragment",
						MineHistoryFragment.getInstance(), true);
			}
		});

		refreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh always does a full download, which clears the three tables and rewrites
				// them. It is not the incremental request.
				getForeCast();

			}
		});

		// The forecast and the category usage are requested separately, so their two responses can
		// arrive in either order.
		reloadData();
		getUsedData();
	}

	/**
	 * The in-memory branch does no database or network work. The database branch either rebuilds
	 * the screen from stored rows or starts a network request. A SQLException in the database
	 * branch is only printed, which leaves the screen empty.
	 */
	private void reloadData() {
		if (mActivity.mainForeCast != null) {
			if (mActivity.mainForeCast.useDatas != null
					&& mActivity.mainForeCast.useDatas.size() > 0) {

				final AppAdapter adapter = new AppAdapter(mActivity,
						mActivity.mainForeCast.useDatas);
				listView.setAdapter(adapter);
				Utils.setListViewHeightBasedOnChildren(listView);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						UseData data = adapter.getItem(arg2);
						Intent intent = new Intent(mActivity,
								BonusDetailActivity.class);
						intent.putExtra("item", data);
						startActivity(intent);
					}
				});
			}
			if (mActivity.mainForeCast.foreCasts != null
					&& mActivity.mainForeCast.foreCasts.size() > 0) {
				// Draws straight from the cached forecast list, which is already oldest first.
				drawGraph(1);
			}
			if (mActivity.mainForeCast.average_data != null
					&& mActivity.mainForeCast.average_data.length() > 0) {
				// The average is parsed as a double and cut to an int, e.g. "42.7" shows as 42MB.
				// A non-numeric value throws NumberFormatException here.
				headerTextView1.setText("Сүүлийн 30 хоногийн\r\n"
						+ " дундаж хэрэглээ "
						+ (int) Double
								.parseDouble(mActivity.mainForeCast.average_data)
						+ "MB");
			}
			if (mActivity.mainForeCast.dataResponses != null
					&& mActivity.mainForeCast.dataResponses.size() > 0
					&& mActivity != null) {
				listViewBagts.setAdapter(new BuyPackageAdapter(mActivity,
						mActivity.mainForeCast.dataResponses));
				Utils.setListViewHeightBasedOnChildren(listViewBagts);
			}
		} else {
			try {
				// Takes at most the 31 newest rows for the current number, newest first. Rows are
				// stored oldest first, so the generated id keeps their order; the "MM-dd" day as
				// text would put December after January.
				List<ForeCast> datas = databaseHelper
						.getForeCastDao()
						.queryBuilder()
						.orderBy("id", false)
						.limit(31L)
						.where()
						.eq("phoneNumber",
								Utils.getPrefsString(mActivity, "msisdn"))
						.query();
				// After the reverse, the last element is the newest stored day. Its "MM-dd" text
				// is split into month and day, e.g. "03-07" gives month 3 and day 7.
				if (datas != null && datas.size() > 0) {
					Collections.reverse(datas);
					String days = datas.get(datas.size() - 1).day;
					int month = Integer.parseInt(days.split("-")[0]);
					int day = Integer.parseInt(days.split("-")[1]);
					// Calendar.MONTH counts from 0, hence the + 1. When the newest stored day is
					// today, nothing is fetched and the whole screen is rebuilt from the tables
					// and preferences.
					if (calendar.get(Calendar.MONTH) + 1 == month
							&& calendar.get(Calendar.DAY_OF_MONTH) == day) {
						mActivity.mainForeCast = new MainForeCast();
						// Already oldest first from above, as the download and catch-up draw it.
						mActivity.mainForeCast.foreCasts = datas;
						// The average was stored as a truncated int by a download, so it is
						// rebuilt here as text, e.g. 42 becomes "42".
						mActivity.mainForeCast.average_data = Utils
								.getPrefsInt(mActivity, "average_date") + "";
						mActivity.mainForeCast.dataResponses = databaseHelper
								.getGetDataResponseDao().queryForAll();
						drawGraph(0);
						headerTextView1
								.setText("Сүүлийн 30 хоногийн \r\n"
										+ " дундаж хэрэглээ "
										+ Utils.getPrefsInt(mActivity,
												"average_date") + "MB");
						if (mActivity.mainForeCast.dataResponses != null
								&& mActivity.mainForeCast.dataResponses.size() > 0) {
							listViewBagts.setAdapter(new BuyPackageAdapter(
									mActivity,
									mActivity.mainForeCast.dataResponses));
							Utils.setListViewHeightBasedOnChildren(listViewBagts);
						}
						// Category usage is read back from its table because the in-memory cache
						// was empty when this branch started.
						mActivity.mainForeCast.useDatas = databaseHelper
								.getUseDataDao().queryForAll();
						if (mActivity.mainForeCast.useDatas != null
								&& mActivity.mainForeCast.useDatas.size() > 0) {
							final AppAdapter adapter = new AppAdapter(
									mActivity, mActivity.mainForeCast.useDatas);
							listView.setAdapter(adapter);
							Utils.setListViewHeightBasedOnChildren(listView);
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									UseData data = adapter.getItem(arg2);
									Intent intent = new Intent(mActivity,
											BonusDetailActivity.class);
									intent.putExtra("item", data);
									startActivity(intent);
								}
							});
						}
					} else {
						// Month and day are zero-padded so the request date is yyyyMMdd, e.g.
						// month 3, day 7 becomes the year followed by "0307"; a month after the
						// current one was last year's.
						int year = calendar.get(Calendar.YEAR);
						if (month > calendar.get(Calendar.MONTH) + 1)
							year--;
						String monthText = month + "";
						if (monthText.length() == 1)
							monthText = "0" + monthText;
						String dayText = day + "";
						if (dayText.length() == 1)
							dayText = "0" + dayText;

						// Asks only for days from the newest stored one onward. getForeCastNew
						// merges them into the table and redraws from it.
						getForeCastNew(year + monthText + dayText);
					}

				} else {
					// No stored rows exist for this number, so a full download is needed.
					getForeCast();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Days whose used value is exactly the text "0" are left out of the chart. Any other text,
	 * such as "0.0", is kept.
	 */
	private void drawGraph(int type) {

		// Clearing first makes a redraw replace the old chart rather than add a second one next to
		// it.
		addLayout.removeAllViews();
		List<ForeCast> casts = new ArrayList<ForeCast>();
		for (ForeCast cast : mActivity.mainForeCast.foreCasts) {
			if (!cast.used.equals("0")) {
				casts.add(cast);
			}
		}
		// Pad with empty bars so the chart keeps a minimum width
		if (casts.size() < 10) {
			// The bound is taken before the list grows. Padding bars have an empty label and zero
			// usage, so they draw nothing but take up room.
			for (int i = 0, n = 10 - casts.size(); i < n; i++) {
				ForeCast cast = new ForeCast();
				cast.day = "";
				cast.used = "0";
				casts.add(cast);
			}
		}
		// Chart width is bar count times width / 6, using integer division. For example, a
		// 1080-pixel display and 10 bars give 10 * 180 = 1800 pixels.
		View view = createChartView(casts);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				casts.size() * (width / 6),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);
		addLayout.addView(view);
	}

	/**
	 * Full download. On success the three tables are emptied and refilled from the answer, and the
	 * chart, average and package list are redrawn. A null body or a transport failure records an
	 * ErrorConnection row with code 1 and shows an alert.
	 */
	private void getForeCast() {
		dialog = new ProgressDialog(mActivity);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.loading));
		dialog.show();
		// The custom converter hands the callback the raw body text, and XmlParser does the
		// parsing.
		RestAdapter adapter = new RestAdapter.Builder()
				.setEndpoint(ServiceClient.BASE_URL)
				.setConverter(new Converter() {
					// Reads the whole response body as a single string
					@Override
					public Object fromBody(TypedInput body, Type type)
							throws ConversionException {
						try {
							BufferedReader r = new BufferedReader(
									new InputStreamReader(body.in()));

							StringBuilder total = new StringBuilder();
							String line;
							while ((line = r.readLine()) != null) {
								total.append(line);
							}
							return total.toString();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public TypedOutput toBody(Object object) {
						return null;
					}
				}).setLogLevel(RestAdapter.LogLevel.NONE).build();
		ClientConnection client = adapter.create(ClientConnection.class);
		// Sends the stored token and phone number from preferences.
		client.getForeCast(Utils.getPrefsString(mActivity, "token"),
				Utils.getPrefsString(mActivity, "msisdn"),
				new Callback<String>() {
					@Override
					public void success(String result, Response response) {
						if (result != null) {
							MainForeCast foreCast = null;
							// A "no token" answer becomes a MainForeCast whose average is the
							// sentinel "notoken", so both cases go through one check below.
							if (!result
									.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?><results><data>no token</data></results>")) {
								foreCast = XmlParser.getForeCast(result);
							} else {
								foreCast = new MainForeCast();
								foreCast.average_data = "notoken";
							}
							// If the parsed answer has no average, nothing is stored or drawn.
							// Only the dialog is dismissed.
							if (foreCast.average_data != null) {
								if (foreCast.average_data.equals("notoken")) {
									if (mActivity != null) {
										Utils.createAlert(mActivity);
									}
								} else {
									if (mActivity != null) {
										// Records the time of this successful download under a
										// preference key equal to the phone number.
										Utils.setPrefsLong(
												mActivity,
												Utils.getPrefsString(mActivity,
														"msisdn"),
												System.currentTimeMillis());
									}
									mActivity.mainForeCast = foreCast;

									try {
										// All three tables are emptied before the new rows go in.
										// If a delete fails, only the stack trace is printed and
										// the old rows stay alongside the new ones.
										databaseHelper.getUseDataDao()
												.deleteBuilder().delete();
										databaseHelper.getForeCastDao()
												.deleteBuilder().delete();
										databaseHelper
												.getGetDataResponseDao()
												.deleteBuilder().delete();
									} catch (SQLException e1) {
										e1.printStackTrace();
									}

									if (mActivity.mainForeCast.foreCasts != null
											&& mActivity.mainForeCast.foreCasts
													.size() > 0) {
										if (mActivity.mainForeCast.foreCasts != null) {
											// The list is turned oldest first before insertion, so
											// generated ids rise with the day. The id-ordered
											// query in reloadData depends on that order.
											Collections
													.reverse(mActivity.mainForeCast.foreCasts);
										}
										String phoneNumber = Utils
												.getPrefsString(mActivity,
														"msisdn");
										for (ForeCast cast : mActivity.mainForeCast.foreCasts) {
											// Each row is tagged with the current number, because
											// the stored rows are queried by phoneNumber.
											cast.phoneNumber = phoneNumber;
											try {
												databaseHelper
														.getForeCastDao()
														.createIfNotExists(cast);
											} catch (SQLException e) {
												e.printStackTrace();
											}
										}
										drawGraph(0);
									}
									if (mActivity.mainForeCast.average_data != null
											&& mActivity.mainForeCast.average_data
													.length() > 0) {
										// The truncated average is kept in preferences so that
										// reloadData can show it offline.
										Utils.setPrefsInt(
												mActivity,
												"average_date",
												(int) Double
														.parseDouble(mActivity.mainForeCast.average_data));
										headerTextView1
												.setText("Сүүлийн 30 хоногийн\r\n"
														+ " дундаж хэрэглээ "
														+ (int) Double
																.parseDouble(mActivity.mainForeCast.average_data)
														+ "MB");
									}
									if (mActivity.mainForeCast.dataResponses != null
											&& mActivity.mainForeCast.dataResponses
													.size() > 0) {
										for (GetDataResponse data : mActivity.mainForeCast.dataResponses) {
											try {
												databaseHelper
														.getGetDataResponseDao()
														.createIfNotExists(data);
											} catch (SQLException e) {
												e.printStackTrace();
											}
										}
										if (mActivity != null) {
											listViewBagts
													.setAdapter(new BuyPackageAdapter(
															mActivity,
															mActivity.mainForeCast.dataResponses));
											Utils.setListViewHeightBasedOnChildren(listViewBagts);
										}
									}
								}
							}
						} else {
							// A null body means the converter could not read the response. The
							// failure is logged as an ErrorConnection row with code 1.
							try {
								ErrorConnection con = new ErrorConnection();
								con.errorCode = 1;
								databaseHelper.getErrorDao().create(con);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							if (mActivity != null) {
								Utils.showAlert(mActivity,
										mActivity.getString(R.string.warning),
										"Холболтонд алдаа гарлаа!");
							}
						}
						// Runs after every success branch, including the "no token" alert and the
						// null-body error.
						if (dialog != null) {
							dialog.dismiss();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						// Same error record as a null body. The dialog is dismissed before the
						// alert is shown.
						try {
							ErrorConnection con = new ErrorConnection();
							con.errorCode = 1;
							databaseHelper.getErrorDao().create(con);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						if (dialog != null) {
							dialog.dismiss();
						}
						if (mActivity != null) {
							Utils.showAlert(mActivity,
									mActivity.getString(R.string.warning),
									"Холболтонд алдаа гарлаа!");
						}
					}

				});
	}

	/**
	 * Incremental download. date is yyyyMMdd. The returned days are merged into the stored rows,
	 * the screen is redrawn from the 31 newest stored rows, and the parsed average and packages
	 * are used when present, with the cached ones used otherwise.
	 */
	private void getForeCastNew(String date) {
		dialog = new ProgressDialog(mActivity);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.loading));
		dialog.show();
		RestAdapter adapter = new RestAdapter.Builder()
				.setEndpoint(ServiceClient.BASE_URL)
				.setConverter(new Converter() {
					// Reads the whole response body as a single string
					@Override
					public Object fromBody(TypedInput body, Type type)
							throws ConversionException {
						try {
							BufferedReader r = new BufferedReader(
									new InputStreamReader(body.in()));

							StringBuilder total = new StringBuilder();
							String line;
							while ((line = r.readLine()) != null) {
								total.append(line);
							}
							return total.toString();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public TypedOutput toBody(Object object) {
						return null;
					}
				}).setLogLevel(RestAdapter.LogLevel.NONE).build();
		ClientConnection client = adapter.create(ClientConnection.class);
		client.getForecastNew(Utils.getPrefsString(mActivity, "token"),
				Utils.getPrefsString(mActivity, "msisdn"), date,
				new Callback<String>() {
					@Override
					public void success(String result, Response response) {
						if (result != null) {
							MainForeCast foreCast = null;
							if (!result
									.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?><results><data>no token</data></results>")) {
								foreCast = XmlParser.getForeCast(result);
							} else {
								foreCast = new MainForeCast();
								foreCast.average_data = "notoken";
							}
							// Unlike getForeCast, a missing average still goes on to the merge,
							// and a fallback average is taken from preferences below.
							if (foreCast.average_data != null
									&& foreCast.average_data.equals("notoken")) {
								if (mActivity != null) {
									Utils.createAlert(mActivity);
								}
							} else {
								if (mActivity != null) {
									Utils.setPrefsLong(
											mActivity,
											Utils.getPrefsString(mActivity,
													"msisdn"),
											System.currentTimeMillis());
								}
								mActivity.mainForeCast = foreCast;
								if (mActivity.mainForeCast != null) {
									if (mActivity.mainForeCast.foreCasts != null
											&& mActivity.mainForeCast.foreCasts
													.size() > 0) {
										// Reversed to oldest first before insertion, for the same
										// id-order reason as the full download.
										Collections
												.reverse(mActivity.mainForeCast.foreCasts);
										String phoneNumber = Utils
												.getPrefsString(mActivity,
														"msisdn");
										for (ForeCast cast : mActivity.mainForeCast.foreCasts) {
											cast.phoneNumber = phoneNumber;
											try {
												// Rows get generated ids, so createIfNotExists
												// alone would store the day asked from a second
												// time; a cached row of the same day is replaced.
												DeleteBuilder<ForeCast, Integer> cached = databaseHelper
														.getForeCastDao().deleteBuilder();
												cached.where()
														.eq("phoneNumber", new SelectArg(phoneNumber))
														.and().eq("day", new SelectArg(cast.day));
												cached.delete();
												databaseHelper
														.getForeCastDao()
														.createIfNotExists(cast);
											} catch (SQLException e) {
												e.printStackTrace();
											}
										}
									}

									try {
										databaseHelper.getForeCastDao()
												.queryBuilder()
												.orderBy("day", false);
										// Reads back the 31 newest rows by id for this number and
										// turns them oldest first. The chart therefore shows
										// stored days and fresh days together, not only the days
										// the server returned.
										mActivity.mainForeCast.foreCasts = databaseHelper
												.getForeCastDao()
												.queryBuilder()
												.orderBy("id", false)
												.limit(31L)
												.where()
												.eq("phoneNumber",
														Utils.getPrefsString(
																mActivity,
																"msisdn"))
												.query();
										if (mActivity.mainForeCast.foreCasts != null) {
											Collections
													.reverse(mActivity.mainForeCast.foreCasts);
										}
									} catch (SQLException e) {
										e.printStackTrace();
									}

									if (mActivity.mainForeCast.average_data != null
											&& mActivity.mainForeCast.average_data
													.length() > 0) {
										Utils.setPrefsInt(
												mActivity,
												"average_date",
												(int) Double
														.parseDouble(mActivity.mainForeCast.average_data));
										headerTextView1
												.setText("Сүүлийн 30 хоногийн\r\n"
														+ " дундаж хэрэглээ "
														+ (int) Double
																.parseDouble(mActivity.mainForeCast.average_data)
														+ "MB");
									} else {
										// With no average in the answer, the value stored by the
										// last full or incremental download is shown. If none was
										// ever stored, that is 0.
										mActivity.mainForeCast.average_data = Utils
												.getPrefsInt(mActivity,
														"average_date") + "";
										headerTextView1
												.setText("Сүүлийн 30 хоногийн\r\n"
														+ " дундаж хэрэглээ  "
														+ Utils.getPrefsInt(
																mActivity,
																"average_date")
														+ "MB");
									}
									if (mActivity.mainForeCast.dataResponses != null
											&& mActivity.mainForeCast.dataResponses
													.size() > 0) {

										// Packages are replaced only when the answer holds some.
										// Otherwise the cached packages are read from their table
										// and shown.
										try {
											databaseHelper
													.getGetDataResponseDao()
													.deleteBuilder().delete();
										} catch (SQLException e1) {
											e1.printStackTrace();
										}

										for (GetDataResponse data : mActivity.mainForeCast.dataResponses) {
											try {
												databaseHelper
														.getGetDataResponseDao()
														.createIfNotExists(data);
											} catch (SQLException e) {
												e.printStackTrace();
											}
										}
										if (mActivity != null) {
											listViewBagts
													.setAdapter(new BuyPackageAdapter(
															mActivity,
															mActivity.mainForeCast.dataResponses));
											Utils.setListViewHeightBasedOnChildren(listViewBagts);
										}
									} else {
										if (mActivity != null) {
											try {
												mActivity.mainForeCast.dataResponses = databaseHelper
														.getGetDataResponseDao()
														.queryForAll();
											} catch (SQLException e) {
												e.printStackTrace();
											}
											listViewBagts
													.setAdapter(new BuyPackageAdapter(
															mActivity,
															mActivity.mainForeCast.dataResponses));
											Utils.setListViewHeightBasedOnChildren(listViewBagts);
										}
									}
									// Drawn last, after the average is set, because
									// createChartView parses average_data for the line.
									drawGraph(0);
								}
							}
						} else {
							try {
								ErrorConnection con = new ErrorConnection();
								con.errorCode = 1;
								databaseHelper.getErrorDao().create(con);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							if (mActivity != null) {
								Utils.showAlert(mActivity,
										mActivity.getString(R.string.warning),
										"Холболтонд алдаа гарлаа!");
							}
						}
						if (dialog != null) {
							dialog.dismiss();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						try {
							ErrorConnection con = new ErrorConnection();
							con.errorCode = 1;
							databaseHelper.getErrorDao().create(con);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						if (dialog != null) {
							dialog.dismiss();
						}
						if (mActivity != null) {
							Utils.showAlert(mActivity,
									mActivity.getString(R.string.warning),
									"Холболтонд алдаа гарлаа!");
						}
					}
				});
	}

	/**
	 * Builds a combined chart. Series 0 is a green bar series of daily usage at x = 1..n with the
	 * day text as labels. Series 1 is a red line held at the truncated average. The y axis runs
	 * from 0 to the value from Utils.displayOfWidth, or to 100 when that value is 0.
	 */
	public GraphicalView createChartView(List<ForeCast> casts) {

		String[] titles = new String[] { "Дундаж хэрэглээ" };
		double[] y1 = new double[casts.size()];
		for (int i = 0; i < casts.size(); i++)
			y1[i] = Double.parseDouble(casts.get(i).used);

		double barview = casts.size();
		int maxvalue = Utils.displayOfWidth(casts);

		String[] x1 = new String[casts.size()];
		for (int i = 0; i < casts.size(); i++)
			x1[i] = casts.get(i).day;

		// One x array per title, and there is only one title. Its positions are 1..n, matching the
		// bar positions and the text labels.
		List<double[]> x = new ArrayList<double[]>();
		for (int i = 0; i < titles.length; i++) {
			double[] xy = new double[y1.length];
			for (int j = 0; j < y1.length; j++) {
				xy[j] = (j + 1);
			}
			x.add(xy);
		}
		if (maxvalue == 0)
			maxvalue = 100;
		List<double[]> values = new ArrayList<double[]>();
		double[] linex = new double[casts.size()];
		for (int i = 0; i < casts.size(); i++)
			linex[i] = (int) Double.parseDouble(mActivity.mainForeCast.average_data);
		values.add(linex);
		int[] colors = new int[] { Color.RED };
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT };
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
		renderer.setPointSize(0f);
		// Only the line renderer from buildRenderer exists at this point, so the line width
		// applies to the average line alone. The bar renderer is added later.
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = (XYSeriesRenderer) renderer
					.getSeriesRendererAt(i);
			r.setLineWidth(mActivity.getResources().getDimension(R.dimen.lineWidth));
			r.setFillPoints(true);
		}
		// The x range runs from 0.5 to n, and bar i sits at x = i.
		setChartSettings(renderer, "", "", "", 0.5, barview, 0, maxvalue,
				Color.BLACK, Color.BLACK, x1);
		renderer.setLabelsColor(Color.BLACK);
		renderer.setYLabelsColor(0, Color.BLACK);
		renderer.setXLabelsColor(Color.BLACK);
		// Zero numeric labels on both axes leave only the day text labels added in
		// setChartSettings.
		renderer.setXLabels(0);
		renderer.setYLabels(0);
		renderer.setShowGrid(false);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setZoomButtonsVisible(false);
		renderer.setClickEnabled(true);

		// The bars use their own series and renderer, which are inserted at index 0 further down.
		XYSeries usageSeries = new XYSeries("Өдрийн хэрэглээ");
		for (int i = 0; i < casts.size(); i++)
			usageSeries.add((i + 1), y1[i]);

		renderer.setBarSpacing(0.5d);
		final XYSeriesRenderer usageRenderer = new XYSeriesRenderer();
		usageRenderer.setColor(Color.parseColor("#46ae80"));

		usageRenderer.setDisplayChartValues(true);
		usageRenderer.setChartValuesTextAlign(Paint.Align.CENTER);
		usageRenderer.setChartValuesTextSize(mActivity.getResources().getInteger(
				R.integer.valueSize));

		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);

		// Groups digits and adds " MB" to each bar's value, e.g. 1234 shows as "1,234 MB" with the
		// locale's grouping separator.
		NumberFormat integerFormatter = new DecimalFormat("###,###,### MB");

		usageRenderer.setChartValuesFormat(integerFormatter);
		usageRenderer.setDisplayChartValuesDistance(4);
		usageRenderer.setChartValuesSpacing(2f);
		XYMultipleSeriesDataset dataset = buildDataset(titles, x, values);
		// Inserting at index 0 puts the bars before the average line. The renderer at 807 and the
		// types array must use the same order.
		dataset.addSeries(0, usageSeries);

		renderer.addSeriesRenderer(0, usageRenderer);

		// Chart types are matched to series by index: "Bar" for the usage series and "Line" for
		// the average.
		String[] types = new String[] { "Bar", "Line" };

		return ChartFactory
				.getCombinedXYChartView(mActivity, dataset, renderer, types);
	}

	protected XYMultipleSeriesRenderer buildRenderer(int[] colors,
			PointStyle[] styles) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		setRenderer(renderer, colors, styles);
		return renderer;
	}

	/**
	 * Text sizes come from the valueSize integer resource. Margins are given as top, left, bottom,
	 * right in pixels. Bar width is width / 8, e.g. 135 pixels on a 1080-pixel display.
	 */
	protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors,
			PointStyle[] styles) {
		renderer.setAxisTitleTextSize(mActivity.getResources().getInteger(
				R.integer.valueSize));
		renderer.setChartTitleTextSize(mActivity.getResources().getInteger(
				R.integer.valueSize));
		renderer.setLabelsTextSize(mActivity.getResources().getInteger(
				R.integer.valueSize));
		renderer.setLegendTextSize(mActivity.getResources().getInteger(
				R.integer.valueSize));
		// The 5f point size is replaced by 0f in createChartView, so the average line shows no point
		// markers.
		renderer.setPointSize(5f);
		renderer.setBarWidth(width / 8);
		int[] margins = new int[] { 80, 40, 40, 40 };
		renderer.setMargins(margins);
		renderer.setMarginsColor(Color.TRANSPARENT);
		int length = colors.length;
		// Adds one series renderer per color, so styles must be at least as long as colors.
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
	}

	protected static void setChartSettings(XYMultipleSeriesRenderer renderer,
			String title, String xTitle, String yTitle, double xMin,
			double xMax, double yMin, double yMax, int axesColor,
			int labelsColor, String[] x1) {
		renderer.setChartTitle(title);
		renderer.isClickEnabled();
		renderer.setYTitle("Хэрэглээ");
		renderer.setXRoundedLabels(true);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
		// Text label i is placed at x = i, matching the 1-based positions used for the bars and
		// the line.
		for (int i = 1; i <= x1.length; i++) {
			renderer.addXTextLabel(i, x1[i - 1]);
		}
	}

	protected static XYMultipleSeriesDataset buildDataset(String[] titles,
			List<double[]> xValues, List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		addXYSeries(dataset, titles, xValues, yValues, 0);
		return dataset;
	}

	/**
	 * For each title, the x and y arrays at the same index become one series. Each y array must be
	 * at least as long as its x array.
	 */
	public static void addXYSeries(XYMultipleSeriesDataset dataset,
			String[] titles, List<double[]> xValues, List<double[]> yValues,
			int scale) {
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			XYSeries series = new XYSeries(titles[i], scale);
			double[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			int seriesLength = xV.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(xV[k], yV[k]);
			}
			dataset.addSeries(series);
		}
	}

	/**
	 * Fetches usage per category alongside the forecast. No progress dialog is shown, and a
	 * failure is dropped without any message.
	 */
	public void getUsedData() {
		RestAdapter adapter = new RestAdapter.Builder()
				.setEndpoint(ServiceClient.BASE_URL)
				.setConverter(new Converter() {
					// Reads the whole response body as a single string
					@Override
					public Object fromBody(TypedInput body, Type type)
							throws ConversionException {
						try {
							BufferedReader r = new BufferedReader(
									new InputStreamReader(body.in()));

							StringBuilder total = new StringBuilder();
							String line;
							while ((line = r.readLine()) != null) {
								total.append(line);
							}
							return total.toString();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public TypedOutput toBody(Object object) {
						return null;
					}
				}).setLogLevel(RestAdapter.LogLevel.NONE).build();
		ClientConnection client = adapter.create(ClientConnection.class);
		client.getUsedData(Utils.getPrefsString(mActivity, "token"),
				Utils.getPrefsString(mActivity, "msisdn"),
				new Callback<String>() {
					@Override
					public void success(String t, Response response) {
						// A "no token" answer is left to the forecast request's session alert; parsed
						// here it gave a row without a category, which the adapter cannot show.
						if (t != null && t.length() > 0 && !t.contains("<results><data>no token</data></results>")) {
							List<UseData> datas = XmlParser.getUseDatas(t);
							// The list is replaced only by a non-empty parse. If the cache is
							// missing, a new MainForeCast is created to hold the rows.
							if (datas != null && datas.size() > 0) {
								if (mActivity.mainForeCast == null) {
									mActivity.mainForeCast = new MainForeCast();
								}
								mActivity.mainForeCast.useDatas = datas;
								if (mActivity.mainForeCast.useDatas != null
										&& mActivity.mainForeCast.useDatas
												.size() > 0) {
									for (UseData data : mActivity.mainForeCast.useDatas) {
										try {
											// Rows are added with createIfNotExists, and the table
											// is not cleared first.
											databaseHelper.getUseDataDao()
													.createIfNotExists(data);
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
									final AppAdapter adapter = new AppAdapter(
											mActivity,
											mActivity.mainForeCast.useDatas);
									listView.setAdapter(adapter);
									Utils.setListViewHeightBasedOnChildren(listView);
									listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> arg0, View arg1,
												int arg2, long arg3) {
											UseData data = adapter
													.getItem(arg2);
											Intent intent = new Intent(
													mActivity,
													BonusDetailActivity.class);
											intent.putExtra("item", data);
											startActivity(intent);
										}
									});
								}
							}
						}

					}

					@Override
					public void failure(RetrofitError error) {
					}
				});
	}

	/**
	 * Adapter for the category usage rows. Each row shows an icon chosen by the category name, the
	 * name itself, and the upload plus download total in MB.
	 */
	public class AppAdapter extends ArrayAdapter<UseData> {
		private final Activity context;
		private final List<UseData> items;

		public AppAdapter(Activity context, List<UseData> items) {
			super(context, R.layout.row_app, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows instead of throwing.
			return this.items != null ? this.items.size() : 0;
		}

		public List<UseData> getItems() {
			return this.items;
		}

		@Override
		public UseData getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View rowView = view;
			UseData item = getItem(position);
			ViewHolder holder = null;

			// A fresh row view is inflated only when there is no view to recycle. The ViewHolder
			// kept in the tag spares repeated findViewById calls.
			if (rowView == null) {

				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.row_app, parent, false);

				holder = new ViewHolder();
				holder.buyPackage_name = (TextView) rowView
						.findViewById(R.id.textView_name);
				holder.useMb = (TextView) rowView.findViewById(R.id.useMb);
				holder.imageView_button = (ImageView) rowView
						.findViewById(R.id.imageView_button);

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			// Names are compared case-insensitively, and three spellings map to the Google+ icon.
			// Any name not listed here gets the "other" icon.
			if (item.data_category.equalsIgnoreCase("facebook"))
				holder.imageView_button
						.setImageResource(R.drawable.ic_facebook);
			else if (item.data_category.equalsIgnoreCase("twitter"))
				holder.imageView_button
						.setImageResource(R.drawable.ic_twitter);
			else if (item.data_category.equalsIgnoreCase("Instagram"))
				holder.imageView_button.setImageResource(R.drawable.instagram);
			else if (item.data_category.equalsIgnoreCase("LinkedN"))
				holder.imageView_button.setImageResource(R.drawable.linkedin);
			else if (item.data_category.equalsIgnoreCase("Tumblr"))
				holder.imageView_button.setImageResource(R.drawable.tumblr);
			else if (item.data_category.equalsIgnoreCase("Flickr"))
				holder.imageView_button.setImageResource(R.drawable.flickr);
			else if (item.data_category.equalsIgnoreCase("Myspace"))
				holder.imageView_button.setImageResource(R.drawable.myspace);
			else if (item.data_category.equalsIgnoreCase("Google+")
					|| item.data_category.equalsIgnoreCase("Googleplus")
					|| item.data_category.equalsIgnoreCase("Google plus"))
				holder.imageView_button.setImageResource(R.drawable.googleplus);
			else if (item.data_category.equalsIgnoreCase("Pinterest"))
				holder.imageView_button.setImageResource(R.drawable.pinterest);
			else if (item.data_category.equalsIgnoreCase("VoIP"))
				holder.imageView_button.setImageResource(R.drawable.voip);
			else if (item.data_category.equalsIgnoreCase("IM"))
				holder.imageView_button.setImageResource(R.drawable.im);
			else if (item.data_category.equalsIgnoreCase("Streaming"))
				holder.imageView_button.setImageResource(R.drawable.stream);
			else if (item.data_category.equalsIgnoreCase("game"))
				holder.imageView_button.setImageResource(R.drawable.game);
			else if (item.data_category.equalsIgnoreCase("Email"))
				holder.imageView_button.setImageResource(R.drawable.email);
			else
				holder.imageView_button.setImageResource(R.drawable.other);

			holder.buyPackage_name.setText(item.data_category);
			// Upload plus download in bytes is shown in MB rounded up, e.g. 3670016 bytes (3.5 MB)
			// shows as "4.0MB" because Math.ceil returns a double.
			holder.useMb.setText(""
					+ (Math.ceil((item.data_up + item.data_down) / 1048576.0))
					+ "MB");

			return rowView;
		}
	}

	/**
	 * Holds the three child views of a row so that a recycled row can be rebound without looking
	 * them up again.
	 */
	public static class ViewHolder {
		public TextView buyPackage_name, useMb;
		public ImageView imageView_button;
	}
}
