/*
 * Exercises the purchase screen that a package row opens, reached through the inherited tap
 * helper. buy clicks the buy button, types the password into the prompt, confirms it, captures the
 * result alert's text and dismisses that alert. The cases check the fields the screen shows, the
 * server-side balance before and after, the history entry a purchase creates, and the refusals for
 * a short balance and for an empty or wrong password.
 */
package mn.slide.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import mn.slide.datausage.connection.HttpConnector;
import mn.slide.datausage.connection.XmlParser;
import mn.slide.datausage.model.GetHistory;
import mn.slide.datausage.util.Utils;

import org.junit.Test;

public class BuyTest extends AppTestCase {
	/**
	 * Order matters: the first positive press confirms the password prompt, and the second closes
	 * the result alert so the next buy call starts with no dialog open.
	 */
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
		// The balance that emptyOrWrongPasswordIsRefused leaves untouched is 25000; buying the
		// 10,000 ₮ package leaves 25000 − 10000 = 15000.
		assertEquals(15000, server.balance(PREPAID));
		// The history is read straight from the server through the app's own HttpConnector and
		// XmlParser, using the token saved at login; element 0 is the newest entry, and it must
		// begin today in yyyyMMdd form.
		GetHistory newest = XmlParser.getHistories(HttpConnector.getDynamicFunction(app,
				Utils.getPrefsString(app, "token"), PREPAID, 5)).get(0);
		assertEquals("DATA1G", newest.DATA_TYPE);
		assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), newest.BEGIN_DATE);
		// Closing the purchase screen finishes it, which returns control to the tab activity
		// awaited below.
		click(buy, R.id.cuclah);
		assertTrue(buy.isFinishing());

		buy = tap(waitFor(MainTabActivity.class), 3);
		assertEquals("∞", text(buy, R.id.textView_buttonText));
		// The unlimited package costs more than the 15000 left, so the purchase is refused and the
		// balance stays at 15000: a refusal charges nothing.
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
		// Neither refused attempt charged anything; the balance is still the starting 25000.
		assertEquals(25000, server.balance(PREPAID));
	}

	@Test
	public void aBoughtSocialPackageIsListedAsItsKind() {
		MainTabActivity tabs = login();
		BuyActivity buy = tap(tabs, 6);
		assertEquals("Амжилттай", buy(buy, PREPAID_PASS));
		click(buy, R.id.cuclah);
		waitFor(MainTabActivity.class);
		click(tabs, R.id.checkBox2);
		click(tabs, R.id.back1);
		ListView list = tabs.findViewById(R.id.dataListView);
		// Login shows three active packages (see DataUsageTest), so after the purchase and a
		// refresh the list must grow to four, with the new social package among them.
		waitUntil("four active packages", () -> list.getAdapter().getCount() == 4);
		List<String> sizes = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			sizes.add(text(list.getAdapter().getView(i, null, list), R.id.bagc));
		}
		assertTrue(sizes.toString(), sizes.contains("Twitter"));
	}
}
