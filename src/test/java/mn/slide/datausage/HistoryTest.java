/*
 * Checks the purchase-history list, reached either from the package tab or from the usage tab when
 * there is no usage data, and where each path's back button leads. Helpers find fragment views by
 * tag, and row reduces a row to its section header, name, capacity and two drawable resource ids,
 * so each row can be compared as one string. The two paths list the same five entries in opposite
 * orders.
 */
package mn.slide.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import mn.slide.datausage.util.Utils;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HistoryTest extends AppTestCase {
	private static View view(MainTabActivity tabs, String tag) {
		Fragment f = tabs.getSupportFragmentManager().findFragmentByTag(tag);
		return f == null ? null : f.getView();
	}

	private static StickyListHeadersListView list(MainTabActivity tabs) {
		// list expects the history fragment's view to exist; callers wait or click first.
		return (StickyListHeadersListView) view(tabs, "MineHistoryFragment").findViewById(R.id.stickyListHeadersListView);
	}

	/** Header, name, capacity, package image and arrow image of a row. */
	private static String row(StickyListHeadersListView list, int position) {
		StickyListHeadersAdapter adapter = list.getAdapter();
		View row = adapter.getView(position, null, list);
		return text(adapter.getHeaderView(position, null, list), R.id.headerTxt) + " " + text(row, R.id.textView_name)
				+ " " + text(row, R.id.textView_buttonText) + " " + image(row, R.id.imageView_button)
				+ " " + image(row, R.id.imageView_sum);
	}

	private static int image(View view, int id) {
		// Robolectric's shadow reports the resource id the drawable was created from, so rows can
		// be compared with R.drawable constants.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String month(int ago) {
		// MM/yyyy matches the month headers of the list.
		return LocalDate.now().minusDays(ago).format(DateTimeFormatter.ofPattern("MM/yyyy"));
	}

	@Test
	public void listsTheLoginHistoryByMonthAndGoesBackToTheTab() {
		MainTabActivity tabs = login();
		click(tabs, R.id.checkBox3);
		click(view(tabs, "BuyPackageFragment").findViewById(R.id.back));
		waitUntil("data types", () -> MainApplication.getDataTypes() != null);
		StickyListHeadersListView list = list(tabs);
		assertEquals(5, list.getAdapter().getCount());
		// Reached from the package tab, entries run from oldest at row 0 (60 days ago) to newest.
		assertEquals(month(60) + " Дата багц 200 MB " + R.drawable.mb400 + " " + R.drawable.sags_buyd, row(list, 0));
		assertEquals(month(40) + " Дата багц 200 MB " + R.drawable.mb400 + " " + R.drawable.gg, row(list, 1));
		assertEquals(month(5) + " Дата багц 1 GB " + R.drawable.gb2 + " " + R.drawable.sags_gift, row(list, 3));
		// The Facebook entry has an empty capacity, which leaves two spaces between its name and
		// its image id.
		assertEquals(month(2) + " Facebook  " + R.drawable.facebook + " " + R.drawable.sags_buyd, row(list, 4));

		click(view(tabs, "MineHistoryFragment").findViewById(R.id.back));
		// Going back from the history records 3 under "fragment" and returns to the package tab it
		// came from.
		assertEquals(3, Utils.getPrefsInt(tabs, "fragment"));
		waitUntil("package list", () -> view(tabs, "BuyPackageFragment") != null);
	}

	@Test
	public void withoutUsageDataItFetchesTheHistoryAndBackFetchesTheUsage() {
		login().onBackPressed();
		// The tabs of a logged-in start open offline, so data usage gets nothing; online later.
		server.stop();
		MainTabActivity tabs = open(MainTabActivity.class, new Intent(app, MainTabActivity.class));
		assertEquals("Холболтонд алдаа гарлаа!", alertMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(tabs.loginResponse);
		server.start(PORT);
		// Back on the usage tab without usage data opens the history, ordered newest first here: 2
		// days ago at row 0 and 60 days ago at row 4.
		click(view(tabs, "UseFragment").findViewById(R.id.back));
		waitUntil("history", () -> list(tabs).getAdapter() != null && list(tabs).getAdapter().getCount() > 0);
		assertEquals(5, list(tabs).getAdapter().getCount());
		assertEquals(month(2) + " Facebook  " + R.drawable.facebook + " " + R.drawable.sags_buyd, row(list(tabs), 0));
		assertEquals(month(60) + " Дата багц 200 MB " + R.drawable.mb400 + " " + R.drawable.sags_buyd,
				row(list(tabs), 4));

		click(view(tabs, "MineHistoryFragment").findViewById(R.id.back));
		// Back from this history fetches the usage that failed earlier.
		waitUntil("usage", () -> tabs.loginResponse.datamain != null);
		assertEquals("1024MB", text(tabs, R.id.dataType1));
	}
}
