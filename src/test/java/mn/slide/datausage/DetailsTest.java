/*
 * Checks the one detail activity that three entry points open: the bonus panel, a row of active
 * packages, and a row of per-category usage. Each case opens it, reads the fields it fills for
 * that source, and for the bonus case closes it to confirm that the same tab activity comes back.
 * tap builds a real row view before clicking it, so each click goes through the list's item-click
 * path.
 */
package mn.slide.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;

import mn.slide.datausage.model.UseData;

import org.junit.Test;

public class DetailsTest extends AppTestCase {

	@Test
	public void bonusShowsRemaindersAndDaysLeftUntilClosed() {
		MainTabActivity tabs = login();
		click(tabs, R.id.bonus);
		BonusDetailActivity detail = waitFor(BonusDetailActivity.class);
		assertEquals("200 MB", text(detail, R.id.daymb));
		assertEquals("100 MB", text(detail, R.id.nightmb));
		assertEquals("14 хоног", text(detail, R.id.time));
		click(detail, R.id.avah);
		// assertSame proves that closing the detail returns to the existing tab activity, not to a
		// new one.
		assertSame(tabs, waitFor(MainTabActivity.class));

		// The bonus figure opens the same detail screen as the bonus button, with the same days
		// left.
		click(tabs, R.id.bonusData);
		assertEquals("14 хоног", text(waitFor(BonusDetailActivity.class), R.id.time));
	}

	@Test
	public void packageRowsShowCapacityAmountsAndDaysLeft() {
		MainTabActivity tabs = login();
		waitUntil("data types", () -> MainApplication.getDataTypes() != null);
		ListView list = tabs.findViewById(R.id.dataListView);

		BonusDetailActivity detail = tap(list, 0);
		assertEquals("Багцын мэдээлэл", text(detail, R.id.bonusTitle));
		assertEquals("1 GB", text(detail, R.id.textView_buttonText));
		assertEquals("1 GB", text(detail, R.id.daymb));
		// The night field is INVISIBLE for row 0 and GONE for row 1, so the visibility chosen
		// depends on the kind of package.
		assertEquals(View.INVISIBLE, detail.nightView.getVisibility());
		assertEquals("20 хоног", text(detail, R.id.time));
		click(detail, R.id.avah);
		waitFor(MainTabActivity.class);

		detail = tap(list, 1);
		assertEquals("1 GB", text(detail, R.id.daymb));
		assertEquals(View.GONE, detail.nightView.getVisibility());
		assertEquals("25 хоног", text(detail, R.id.time));
	}

	@Test
	public void categoryUsageShowsUploadDownloadAndDate() {
		MainTabActivity tabs = login();
		click(tabs, R.id.checkBox1);
		ListView list = tabs.findViewById(R.id.listview);
		// Ten categories are expected; the game row is found by searching because its position is
		// not fixed, and the loop has no bound, so it depends on that row being present.
		waitUntil("category usage", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		int row = 0;
		while (!((UseData) list.getAdapter().getItem(row)).data_category.equals("game")) {
			row++;
		}
		BonusDetailActivity detail = tap(list, row);
		assertEquals("ДЭЛГЭРЭНГҮЙ", text(detail, R.id.bonusTitle));
		// Upload and download sizes are shown with one decimal, and the date is today minus 20
		// days in ISO yyyy-MM-dd form.
		assertEquals("1.0MB", text(detail, R.id.daymb));
		assertEquals("8.0MB", text(detail, R.id.nightmb));
		assertEquals(LocalDate.now().minusDays(20).toString(), text(detail, R.id.time));
	}

	private BonusDetailActivity tap(ListView list, int position) {
		// A real row view is passed so that any listener reading the clicked view receives one.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return waitFor(BonusDetailActivity.class);
	}

}
