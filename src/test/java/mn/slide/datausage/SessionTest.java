/*
 * Checks that a token the server does not recognise ends the session, both from the usage tab and
 * from a purchase on the buy screen. Either way an expiry alert appears, then the login screen,
 * with the earlier screens finishing.
 */
package mn.slide.datausage;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mn.slide.datausage.util.Utils;

public class SessionTest extends AppTestCase {

	@Test
	public void unknownTokenEndsTheSession() {
		MainTabActivity tabs = login();
		// Any value other than the one the server issued at login gets its "no token" answer.
		Utils.setPrefsString(app, "token", "0123456789abcdef0123456789abcdef");
		waitUntil("data usage", () -> tabs.getSupportFragmentManager().findFragmentByTag("UseFragment") != null);
		click(tabs, R.id.back1);
		assertEquals("Таны нэвтрэх эрхийн хугацаа дууссан байна. Дахин нэвтэрнэ үү!", alertMessage());
		press(BUTTON_POSITIVE);
		waitFor(MainActivity.class);
		assertTrue(tabs.isFinishing());
		assertFalse(Utils.getPrefsBoolean(app, "isLogin"));
	}

	@Test
	public void unknownTokenOnTheBuyScreenLeavesOnlyTheLogin() {
		MainTabActivity tabs = login();
		BuyActivity buy = tap(tabs, 1);
		Utils.setPrefsString(app, "token", "0123456789abcdef0123456789abcdef");
		click(buy, R.id.avah);
		typeInAlert(PREPAID_PASS);
		press(BUTTON_POSITIVE);
		assertEquals("Таны нэвтрэх эрхийн хугацаа дууссан байна. Дахин нэвтэрнэ үү!", alertMessage());
		press(BUTTON_POSITIVE);
		waitFor(MainActivity.class);
		assertTrue(buy.isFinishing());
		assertTrue(tabs.isFinishing());
	}
}
