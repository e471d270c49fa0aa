/*
 * Static helpers shared by the screens: preferences kept in one SharedPreferences file, the
 * network check, the plain and "session ended" alerts, package images, price and date texts,
 * list heights inside scrolling screens and the forecast chart's y-axis top.
 */
package mn.slide.datausage.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mn.slide.datausage.MainActivity;
import mn.slide.datausage.R;
import mn.slide.datausage.model.ForeCast;

public final class Utils {

	private static final String PREFS_NAME = "mn.slide.datausage";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private Utils() {
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getPrefsString(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static void setPrefsString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static boolean getPrefsBoolean(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}

	public static void setPrefsBoolean(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * A flag that reads true until it has been set, e.g. the one-time tutorial flags.
	 */
	public static boolean getPrefsisBoolean(Context context, String key) {
		return getPrefs(context).getBoolean(key, true);
	}

	public static int getPrefsInt(Context context, String key) {
		return getPrefs(context).getInt(key, 0);
	}

	public static void setPrefsInt(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void setPrefsLong(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).commit();
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showAlert(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null listener lets the button just close the dialog.
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/**
	 * The server answered "no token": the session has ended. OK clears the login flag and opens
	 * MainActivity in place of every screen of the task; the dialog cannot be cancelled otherwise.
	 */
	public static void createAlert(final Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Таны нэвтрэх эрхийн хугацаа дууссан байна. Дахин нэвтэрнэ үү!");
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setPrefsBoolean(activity, "isLogin", false);
				activity.startActivity(new Intent(activity, MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				activity.finish();
			}
		});
		builder.show();
	}

	/**
	 * Same scale as MainApplication.getPackageImageName, but for a size text such as "200 MB".
	 */
	public static int getPackageImageNameBySize(String size) {
		if (size == null) {
			return R.drawable.gb5;
		}
		if (size.equalsIgnoreCase("50 mb")) {
			return R.drawable.mb100;
		} else if (size.equalsIgnoreCase("200 mb")) {
			return R.drawable.mb400;
		} else if (size.equalsIgnoreCase("1 gb")) {
			return R.drawable.gb2;
		} else if (size.equalsIgnoreCase("1000000 mb")) {
			return R.drawable.gb10;
		}
		return R.drawable.gb5;
	}

	/**
	 * "1500000" gives "1,500,000"; text that is not a number comes back unchanged.
	 */
	public static String formatPrice(String price) {
		if (price == null) {
			return null;
		}
		try {
			BigDecimal value = new BigDecimal(price.trim());
			DecimalFormat format = new DecimalFormat("#,##0",
					DecimalFormatSymbols.getInstance(Locale.US));
			// Keep the fraction digits as given, e.g. "5000.50" gives "5,000.50".
			int scale = Math.max(0, value.scale());
			format.setMinimumFractionDigits(scale);
			format.setMaximumFractionDigits(scale);
			return format.format(value);
		} catch (NumberFormatException e) {
			return price;
		}
	}

	/**
	 * "01" gives "1-р сар" and so on to "12"; anything else returns the input.
	 */
	public static String getMonthName(String month) {
		if (month == null || !month.matches("\\d{2}")) {
			return month;
		}
		int m = Integer.parseInt(month);
		if (m < 1 || m > 12) {
			return month;
		}
		return m + "-р сар";
	}

	/**
	 * Returns the whole days left from now to end as "N хоног" (never below 0), and sets the bar
	 * to the share of begin..end already gone. Dates are yyyyMMdd; any unparsable date returns ""
	 * and leaves the bar alone.
	 */
	public static String getUldsenHonog(String now, String end, String begin, ProgressBar bar) {
		Long nowDay = parseDay(now);
		Long endDay = parseDay(end);
		Long beginDay = parseDay(begin);
		if (nowDay == null || endDay == null || beginDay == null) {
			return "";
		}
		long left = Math.max(0, endDay - nowDay);
		if (bar != null) {
			int progress;
			if (endDay.longValue() == beginDay.longValue()) {
				progress = 100;
			} else {
				progress = (int) ((nowDay - beginDay) * 100 / (endDay - beginDay));
				progress = Math.max(0, Math.min(100, progress));
			}
			bar.setMax(100);
			bar.setProgress(progress);
		}
		return left + " хоног";
	}

	// Day number since the epoch of the first eight characters (yyyyMMdd), or null.
	private static Long parseDay(String date) {
		if (date == null) {
			return null;
		}
		String text = date.trim().replace("-", "");
		if (text.length() < 8 || !text.substring(0, 8).matches("\\d{8}")) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		try {
			Date parsed = format.parse(text.substring(0, 8));
			return parsed.getTime() / DAY_MS;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Sets the list's height to its rows plus dividers so it shows whole inside a scrolling
	 * screen. A list without an adapter is left alone.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
		int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width,
				View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int count = adapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			if (item == null) {
				continue;
			}
			if (item.getLayoutParams() == null) {
				item.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(widthSpec, heightSpec);
			totalHeight += item.getMeasuredHeight();
		}
		if (count > 1) {
			totalHeight += listView.getDividerHeight() * (count - 1);
		}
		totalHeight += listView.getPaddingTop() + listView.getPaddingBottom();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					totalHeight);
		}
		params.height = totalHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * The chart's y-axis top: the largest used value plus a quarter, rounded up, so it is always
	 * above the largest bar; 0 when every value is 0 or the list is empty.
	 */
	public static int displayOfWidth(List<ForeCast> casts) {
		double max = 0;
		if (casts != null) {
			for (ForeCast cast : casts) {
				if (cast == null || cast.used == null) {
					continue;
				}
				try {
					double used = Double.parseDouble(cast.used.trim());
					if (used > max) {
						max = used;
					}
				} catch (NumberFormatException e) {
					// An unparsable value does not raise the axis.
				}
			}
		}
		if (max <= 0 || Double.isInfinite(max)) {
			return 0;
		}
		int top = (int) Math.ceil(max + max / 4);
		if (top <= max) {
			top = (int) Math.floor(max) + 1;
		}
		return top;
	}
}
