/*
 * Drives the package-buying tab against the test server using the inherited AppTestCase helpers.
 * Each case logs in, opens the tab, waits for the sticky-header list to fill, reads the rendered
 * headers and rows, and checks which activity a row click opens. list returns null until both the
 * fragment and its view exist, so it can be polled safely inside waitUntil. The second case
 * replaces the saved token before opening the tab and expects the session-expired alert.
 */
package mn.slide.datausage;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mn.slide.datausage.model.GetDataResponse;
import mn.slide.datausage.util.Utils;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BuyPackageTest extends AppTestCase {
	/**
	 * The fragment is looked up by tag on every call instead of being kept, because it and its
	 * view are created only after the tab click; a null result means "not ready yet".
	 */
	private StickyListHeadersListView list(MainTabActivity tabs) {
		Fragment f = tabs.getSupportFragmentManager().findFragmentByTag("BuyPackageFragment");
		return f == null || f.getView() == null ? null : (StickyListHeadersListView) f.getView().findViewById(R.id.listview);
	}

	@Test
	public void listsPackagesUnderTypeHeadersAndOpensOne() {
		MainTabActivity tabs = login();
		click(tabs, R.id.checkBox3);
		// Requiring a nonzero count as well as a list keeps the test from reading an adapter that
		// exists before the download has filled it.
		waitUntil("packages", () -> list(tabs) != null && list(tabs).getAdapter().getCount() > 0);
		StickyListHeadersListView list = list(tabs);
		StickyListHeadersAdapter adapter = list.getAdapter();

		List<String> headers = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A header view is built for each position, so the eight rows give eight labels, and
			// grouping shows up as repeated labels for the rows of one section.
			headers.add(text(adapter.getHeaderView(i, null, list), R.id.headerTxt));
		}
		assertEquals(List.of("ҮНДСЭН БАГЦУУД", "ҮНДСЭН БАГЦУУД", "ҮНДСЭН БАГЦУУД", "ҮНДСЭН БАГЦУУД",
				"ШӨНИЙН БАГЦУУД", "СОШИАЛ БАГЦУУД", "СОШИАЛ БАГЦУУД", "GG БАГЦУУД"), headers);
		View row = adapter.getView(1, null, list);
		assertEquals("Дата багц 1 GB", text(row, R.id.textView_name));
		assertEquals("1 GB", text(row, R.id.textView_buttonText));
		assertEquals("10,000 ₮", text(row, R.id.textView_price));
		assertEquals("30 хоног", text(row, R.id.textView_Time));
		assertEquals("∞", text(adapter.getView(3, null, list), R.id.textView_buttonText));
		assertEquals("100 GG", text(adapter.getView(7, null, list), R.id.textView_price));

		// The click goes to the wrapped ListView; by the header list above, position 5 is the
		// first row under the social header, and its item must carry code SOCIALFB.
		list.getWrappedList().performItemClick(null, 5, 5);
		GetDataResponse item = (GetDataResponse) waitFor(BuyActivity.class).getIntent().getSerializableExtra("item");
		assertEquals("SOCIALFB", item.on_code);
	}

	@Test
	public void unknownTokenEndsTheSession() {
		MainTabActivity tabs = login();
		// Overwriting the stored token means the next request sends a token the server does not
		// know.
		Utils.setPrefsString(tabs, "token", "expired");
		click(tabs, R.id.checkBox3);
		assertEquals("Таны нэвтрэх эрхийн хугацаа дууссан байна. Дахин нэвтэрнэ үү!", alertMessage());
	}
}
