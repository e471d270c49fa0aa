/*
 * Checks the forecast tab: a bar chart of daily usage, an average line, suggested packages and
 * per-category usage, all downloaded and cached in local DAOs. Helpers find the fragment's view by
 * tag, take the chart from the first child of addLayout, and turn its labelled bars into
 * "MM-dd=MB" strings. cache seeds rows for the prepaid number so that cases can check reuse on the
 * same day, catching up from the newest cached day, a download that finishes or fails after the
 * tab is left, and an expired token.
 */
package mn.slide.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import mn.slide.datausage.model.ForeCast;
import mn.slide.datausage.model.GetDataResponse;
import mn.slide.datausage.model.UseData;
import mn.slide.datausage.util.Utils;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ForecastTest extends AppTestCase {
	private static String day(int ago) {
		return LocalDate.now().minusDays(ago).format(DateTimeFormatter.ofPattern("MM-dd"));
	}

	private View screen(MainTabActivity tabs) {
		Fragment f = tabs.getSupportFragmentManager().findFragmentByTag("ForecastFragment");
		return f == null ? null : f.getView();
	}

	private GraphicalView chart(MainTabActivity tabs) {
		ViewGroup layout = (ViewGroup) screen(tabs).findViewById(R.id.addLayout);
		// The chart view is added to the layout only once data arrives; an empty layout means no
		// chart yet.
		return layout.getChildCount() == 0 ? null : (GraphicalView) layout.getChildAt(0);
	}

	/** "day=MB" for each bar with a label, left to right. */
	private List<String> bars(MainTabActivity tabs) {
		GraphicalView chart = chart(tabs);
		List<String> labels = chart.getRenderer().getXTextLabels();
		List<String> bars = new ArrayList<>();
		for (int i = 0; i < labels.size(); i++) {
			if (!labels.get(i).isEmpty()) {
				// Unlabelled positions are skipped, and the cast to int truncates the y value to
				// whole MB.
				bars.add(labels.get(i) + "=" + (int) chart.getDataset().getSeriesAt(0).getY(i));
			}
		}
		return bars;
	}

	private ListView list(MainTabActivity tabs, int id) {
		return (ListView) screen(tabs).findViewById(id);
	}

	private Dao<ForeCast, Integer> cache() {
		return new DatabaseHelper(app).getForeCastDao();
	}

	/** Caches the prepaid number's usage of the day so many days ago, as "MM-dd" like the server. */
	private void cache(int ago, String used) throws Exception {
		ForeCast cast = new ForeCast();
		cast.day = day(ago);
		cast.used = used;
		cast.phoneNumber = PREPAID;
		cache().create(cast);
	}

	@Test
	public void downloadsShowsAndSavesTheForecast() throws Exception {
		MainTabActivity tabs = login();
		click(tabs, R.id.checkBox1);
		waitUntil("chart and usage", () -> chart(tabs) != null && list(tabs, R.id.listview).getCount() > 0);

		List<String> bars = bars(tabs);
		// 31 bars cover the days from 30 days ago to today inclusive.
		assertEquals(31, bars.size());
		assertEquals(day(30) + "=7", bars.get(0));
		assertEquals(day(0) + "=24", bars.get(30));
		GraphicalView chart = chart(tabs);
		assertEquals(39, chart.getRenderer().getYAxisMax(), 0);
		// Series 1 is the average line; its value 17 at the last bar matches the "17MB" at the end
		// of the header.
		assertEquals(17, chart.getDataset().getSeriesAt(1).getY(30), 0);
		assertTrue(((TextView) screen(tabs).findViewById(R.id.headerTxt1)).getText().toString()
				.endsWith("дундаж хэрэглээ 17MB"));
		// The download caches one row per day, 31 in all.
		assertEquals(31, cache().queryForEq("phoneNumber", PREPAID).size());

		ListView packages = list(tabs, R.id.listview_bagts);
		assertEquals(3, packages.getCount());
		assertEquals("Хязгааргүй дата багц", ((GetDataResponse) packages.getItemAtPosition(2)).name);
		packages.performItemClick(null, 0, 0);
		assertEquals("DATA1G", ((GetDataResponse) waitFor(BuyActivity.class).getIntent()
				.getSerializableExtra("item")).on_code);

		ListView usage = list(tabs, R.id.listview);
		assertEquals(10, usage.getCount());
		View row = usage.getAdapter().getView(1, null, usage);
		assertEquals("Streaming", text(row, R.id.textView_name));
		assertEquals("4.0MB", text(row, R.id.useMb));
		usage.performItemClick(row, 1, 1);
		UseData item = (UseData) waitFor(BonusDetailActivity.class).getIntent().getSerializableExtra("item");
		// data_down is in bytes: 3145728 = 3 × 1024 × 1024.
		assertEquals(3145728, item.data_down);
	}

	@Test
	public void refreshKeepsEverySuggestedPackageCached() throws Exception {
		MainTabActivity tabs = login();
		click(tabs, R.id.checkBox1);
		waitUntil("packages", () -> chart(tabs) != null && list(tabs, R.id.listview_bagts).getCount() == 3);
		// The refresh button in the forecast fragment downloads again behind a loading dialog;
		// after it closes, the suggested-package table must still hold exactly three rows.
		click(screen(tabs).findViewById(R.id.back1));
		Dialog loading = ShadowDialog.getLatestDialog();
		waitUntil("the second download", () -> !loading.isShowing());
		assertEquals(3, new DatabaseHelper(app).getGetDataResponseDao().countOf());
	}

	@Test
	public void sameDayReusesTheCacheWithoutDownloading() throws Exception {
		MainTabActivity tabs = login();
		click(tabs, R.id.checkBox1);
		waitUntil("chart and usage", () -> chart(tabs) != null && list(tabs, R.id.listview).getCount() > 0);
		// Clearing the cache and seeding yesterday and today makes the cache current, so a
		// relaunch must draw these values without downloading.
		cache().deleteBuilder().delete();
		cache(1, "98");
		cache(0, "99");
		tabs.onBackPressed();

		MainTabActivity again = launch(MainTabActivity.class);
		// Dialogs shown before the click are counted and skipped, so only the ones the tab opens
		// are checked for a ProgressDialog.
		int shown = ShadowDialog.getShownDialogs().size();
		click(again, R.id.checkBox1);
		for (Object dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
			assertFalse("downloads", dialog instanceof ProgressDialog);
		}
		assertEquals(List.of(day(1) + "=98", day(0) + "=99"), bars(again));
		assertEquals(3, list(again, R.id.listview_bagts).getCount());
		// The header still ends with 17MB although the bars now read 98 and 99, so the average is
		// not taken from these two cached bars.
		assertTrue(((TextView) screen(again).findViewById(R.id.headerTxt1)).getText().toString()
				.endsWith("17MB"));
	}

	@Test
	public void laterDayCatchesUpFromTheNewestCachedDay() throws Exception {
		MainTabActivity tabs = login();
		// The newest cached day is yesterday, so the tab downloads from there on: yesterday's 5 is
		// replaced by 31, the day before keeps 5, today's 24 is added, and the cache ends with
		// three rows.
		cache(2, "5");
		cache(1, "5");
		click(tabs, R.id.checkBox1);
		waitUntil("today's bar", () -> chart(tabs) != null && bars(tabs).size() > 2);

		assertEquals(List.of(day(2) + "=5", day(1) + "=31", day(0) + "=24"), bars(tabs));
		assertEquals(3, cache().queryForEq("phoneNumber", PREPAID).size());
		assertEquals(3, list(tabs, R.id.listview_bagts).getCount());
	}

	@Test
	public void aDownloadAnsweredAfterTheTabIsLeftWarnsOnFailureAndIsKept() throws Exception {
		MainTabActivity tabs = login();
		server.stop();
		openAndLeave(tabs);
		// The download started before the tab switch fails after the tab is left and still warns.
		assertEquals("Холболтонд алдаа гарлаа!", alertMessage());
		press(AlertDialog.BUTTON_POSITIVE);

		server.start(PORT);
		openAndLeave(tabs);
		// Once the server is back, the answer that arrives after leaving is stored on the activity
		// and in the cache.
		waitUntil("forecast", () -> tabs.mainForeCast != null && tabs.mainForeCast.foreCasts != null);
		assertEquals(31, cache().queryForEq("phoneNumber", PREPAID).size());
	}

	/** Opens the forecast tab, then the package tab before the answer comes. */
	private static void openAndLeave(MainTabActivity tabs) {
		tabs.findViewById(R.id.checkBox1).performClick();
		// Pending transactions are run after each click so the forecast fragment exists and starts
		// its download before the package tab replaces it.
		tabs.getSupportFragmentManager().executePendingTransactions();
		tabs.findViewById(R.id.checkBox3).performClick();
		tabs.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void unknownTokenEndsTheSession() {
		MainTabActivity tabs = login();
		Utils.setPrefsString(tabs, "token", "expired");
		click(tabs, R.id.checkBox1);
		assertEquals("Таны нэвтрэх эрхийн хугацаа дууссан байна. Дахин нэвтэрнэ үү!", alertMessage());
		long end = System.currentTimeMillis() + 500; // the usage request is answered too
		// There is no visible state to poll here, so the test simply waits half a second.
		waitUntil("the usage answer", () -> System.currentTimeMillis() > end);
	}
}
