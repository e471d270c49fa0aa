package mn.slide.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import mn.slide.datausage.connection.HttpConnector;
import mn.slide.datausage.connection.XmlParser;
import mn.slide.datausage.model.GetHistory;
import mn.slide.datausage.util.Utils;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BuyTest extends AppTestCase {
	/** Taps the package at the position of the package tab and returns the buy screen. */
	private BuyActivity tap(MainTabActivity tabs, int position) {
		click(tabs, R.id.checkBox3);
		Fragment f = tabs.getSupportFragmentManager().findFragmentByTag("BuyPackageFragment");
		StickyListHeadersListView list = (StickyListHeadersListView) f.getView().findViewById(R.id.listview);
		waitUntil("packages", () -> list.getAdapter().getCount() > 0);
		list.getWrappedList().performItemClick(null, position, position);
		return waitFor(BuyActivity.class);
	}

	private String buy(BuyActivity buy, String password) {
		click(buy, R.id.avah);
		typeInAlert(password);
		press(AlertDialog.BUTTON_POSITIVE);
		String message = alertMessage();
		press(AlertDialog.BUTTON_POSITIVE);
		return message;
	}

	@Test
	public void rightPasswordBuysWhileTheBalanceLasts() {
		MainTabActivity tabs = login();
		BuyActivity buy = tap(tabs, 1);
		assertEquals("1 GB", text(buy, R.id.textView_buttonText));
		assertEquals("10,000 ₮", text(buy, R.id.une2));
		assertEquals("30 хоног", text(buy, R.id.time2));
		assertEquals("Амжилттай", buy(buy, PREPAID_PASS));
		assertEquals(15000, server.balance(PREPAID));
		GetHistory newest = XmlParser.getHistories(HttpConnector.getDynamicFunction(app,
				Utils.getPrefsString(app, "token"), PREPAID, 5)).get(0);
		assertEquals("DATA1G", newest.DATA_TYPE);
		assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), newest.BEGIN_DATE);
		click(buy, R.id.cuclah);
		assertTrue(buy.isFinishing());

		buy = tap(waitFor(MainTabActivity.class), 3);
		assertEquals("∞", text(buy, R.id.textView_buttonText));
		assertEquals("Таны дансны үлдэгдэл хүрэлцэхгүй байна", buy(buy, PREPAID_PASS));
		assertEquals(15000, server.balance(PREPAID));
	}

	@Test
	public void emptyOrWrongPasswordIsRefused() {
		BuyActivity buy = tap(login(), 7);
		assertEquals("200 MB", text(buy, R.id.daymb));
		assertEquals("100 GG", text(buy, R.id.une));
		assertEquals("7 хоног", text(buy, R.id.time));
		assertEquals(View.VISIBLE, buy.findViewById(R.id.une).getVisibility());
		assertEquals("Та нууц үгээ оруулна уу!", buy(buy, ""));
		assertEquals("Таны оруулсан нууц үг буруу байна!", buy(buy, "secret123"));
		assertEquals(25000, server.balance(PREPAID));
	}
}
