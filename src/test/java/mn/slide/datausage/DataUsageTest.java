/*
 * Checks what the usage tab shows after login: the radial usage widget and its toggle, the bonus
 * panel, and the list of active packages with their date ranges. Further cases cover the
 * saved-login start and the refresh button, an unlimited postpaid number, a number on an open
 * package with a changed server setup, navigation to help and to history, and a refresh whose
 * answer arrives after the user has switched tabs. assertRow and day rebuild each expected row
 * text from offsets relative to today.
 */
package mn.slide.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.LocalDate;

import mn.slide.datausage.model.LoginResponse;
import mn.slide.datausage.widget.RadialProgressWidget;

import org.junit.Test;

public class DataUsageTest extends AppTestCase {

	@Test
	public void loginShowsUsageBonusAndActivePackages() {
		MainTabActivity tabs = login();
		RadialProgressWidget radial = tabs.findViewById(R.id.radial_view);
		// colorIndex is 2 here, 4 for the unlimited postpaid number and 1 for the open package, so
		// each kind of account draws with a different index.
		assertEquals(2, radial.colorIndex);
		assertEquals("530 MB", radial.usageData);
		assertEquals("51%", radial.dataUsagePercent);
		assertEquals("1024MB", text(tabs, R.id.dataType1));
		// Each click toggles the reading: the first shows 494 MB and 49% in dataUsagePercent1 (530
		// + 494 = 1024, 51% + 49% = 100%), and the second goes back to "530MB" and clears
		// dataUsagePercent1.
		click(radial);
		assertEquals("494 MB", radial.usageData);
		assertEquals("49%", radial.dataUsagePercent1);
		click(radial);
		assertEquals("530MB", radial.usageData);
		assertNull(radial.dataUsagePercent1);

		assertEquals("200MB", text(tabs, R.id.daymb));
		assertEquals("100MB", text(tabs, R.id.nightmb));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.facebook).getVisibility());
		assertEquals("300MB", text(tabs, R.id.bonusData));

		// Row names depend on the data types that MainApplication loads separately, so the rows
		// are read only after those types arrive.
		waitUntil("data types", () -> MainApplication.getDataTypes() != null);
		ListView list = tabs.findViewById(R.id.dataListView);
		assertEquals(3, list.getAdapter().getCount());
		// The begin and end offsets are days from today; in every row the days-left text equals
		// the end offset, for example 20 for a range from −10 to +20.
		assertRow(list, 0, "Дата багц", "1 GB", "20 хоног", -10, 20);
		assertRow(list, 1, "Шөнийн багц", "1 GB", "25 хоног", -5, 25);
		assertRow(list, 2, "Дата багц", "Facebook", "5 хоног", -2, 5);
	}

	@Test
	public void loggedInStartFetchesUsageAndRefreshFetchesAgain() {
		// Finishing the activity that login produced and then launching the tabs directly follows
		// the saved-login path, where usage is fetched without the login screen.
		login().finish();
		MainTabActivity tabs = launch(MainTabActivity.class);
		waitUntil("usage", () -> tabs.loginResponse != null);
		RadialProgressWidget radial = tabs.findViewById(R.id.radial_view);
		assertEquals("530 MB", radial.usageData);
		assertEquals("300MB", text(tabs, R.id.bonusData));

		LoginResponse first = tabs.loginResponse;
		click(tabs, R.id.back1);
		// The check compares references: a refresh replaces loginResponse with a new object even
		// when the figures stay the same.
		waitUntil("refresh", () -> tabs.loginResponse != first);
		assertEquals(530, tabs.loginResponse.datamain.data_usage);
		assertEquals(3, ((ListView) tabs.findViewById(R.id.dataListView)).getAdapter().getCount());
	}

	@Test
	public void unlimitedPostpaidShowsInfinityWithoutToggle() {
		MainActivity main = launch(MainActivity.class);
		type(main, R.id.login_editText_phoneNumber, "88003344");
		type(main, R.id.login_editText_pass, "unlimited99");
		click(main, R.id.login_button);
		MainTabActivity tabs = waitFor(MainTabActivity.class);
		RadialProgressWidget radial = tabs.findViewById(R.id.radial_view);
		assertEquals(4, radial.colorIndex);
		assertEquals("∞", radial.usageData);
		assertEquals("∞", text(tabs, R.id.dataType1));
		// With no click listener the unlimited reading cannot be toggled to a second view.
		assertFalse(radial.hasOnClickListeners());
		assertEquals(View.GONE, tabs.findViewById(R.id.bonusData).getVisibility());
	}

	@Test
	public void openPackageShowsChargedAmount() throws IOException {
		// The server is restarted with a different setup, under which this number shows a charged
		// amount instead of remaining data.
		restartServer("yes       package   1024", "yes       open      0");
		MainTabActivity tabs = login();
		RadialProgressWidget radial = tabs.findViewById(R.id.radial_view);
		assertEquals(1, radial.colorIndex);
		assertEquals("530 MB", radial.usageData);
		assertEquals("ТАНЫ ЗАДГАЙ ХЭРЭГЛЭСЭН ДАТА ТӨЛБӨР:", text(tabs, R.id.dataType));
		assertEquals("10600₮", text(tabs, R.id.dataType2));
		assertFalse(radial.hasOnClickListeners());
	}

	@Test
	public void informationOpensHelpAndHeaderBackOpensHistory() {
		MainTabActivity tabs = login();
		click(tabs, R.id.information);
		HelpImageActivity help = waitFor(HelpImageActivity.class);
		assertEquals("ТУСЛАМЖ", text(help, R.id.titleTxt));
		click(help, R.id.back1);
		waitFor(MainTabActivity.class);

		// The header's back button opens the history fragment, whose title shows the logged-in
		// number.
		click(tabs, R.id.back);
		waitUntil("history", () -> tabs.getSupportFragmentManager().findFragmentByTag("MineHistoryFragment") != null);
		assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("MineHistoryFragment").isVisible());
		assertEquals(PREPAID, text(tabs, R.id.titleTxt));
	}

	@Test
	public void aRefreshAnsweredAfterTheTabIsLeftIsKeptAndAFailureWarns() {
		MainTabActivity tabs = login();
		LoginResponse first = tabs.loginResponse;
		// The refresh is answered after the package tab is showing, and its result still replaces
		// loginResponse.
		refreshAndLeave(tabs);
		waitUntil("refresh", () -> tabs.loginResponse != first);

		click(tabs, R.id.checkBox2);
		// With the server down, a refresh that fails after the tab is left still raises the
		// connection-error alert.
		server.stop();
		refreshAndLeave(tabs);
		assertEquals("Холболтонд алдаа гарлаа!", alertMessage());
	}

	/** Taps refresh, then the package tab before the answer comes. */
	private static void refreshAndLeave(MainTabActivity tabs) {
		tabs.findViewById(R.id.back1).performClick();
		tabs.findViewById(R.id.checkBox3).performClick();
		// Running the pending transactions right away makes the package tab actually showing while
		// the refresh request is still unanswered.
		tabs.getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Builds a fresh view for each row and checks five text fields, turning the begin and end
	 * offsets into dates through day.
	 */
	private static void assertRow(ListView list, int position, String name, String size, String left, int begin,
			int end) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.bagcName)).getText().toString());
		assertEquals(size, ((TextView) row.findViewById(R.id.bagc)).getText().toString());
		assertEquals(left, ((TextView) row.findViewById(R.id.dateTimeView)).getText().toString());
		assertEquals(day(begin), ((TextView) row.findViewById(R.id.minDateTxt)).getText().toString());
		assertEquals(day(end), ((TextView) row.findViewById(R.id.maxDateTxt)).getText().toString());
	}

	/**
	 * The month number is not padded and the day is padded to two digits, so month 3, day 5 gives
	 * "3-р сар\n05".
	 */
	private static String day(int offset) {
		LocalDate date = LocalDate.now().plusDays(offset);
		return date.getMonthValue() + "-р сар\n" + String.format("%02d", date.getDayOfMonth());
	}
}
