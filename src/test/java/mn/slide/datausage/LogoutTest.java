/*
 * Checks logging out from the tab screen, both through its menu item and through the history
 * screen's logout button. Both routes show the same confirmation. Cancelling keeps the tab screen
 * and the isLogin flag. Confirming opens the login screen, finishes the tab screen, clears isLogin
 * and stores the current time under "time".
 */
package mn.slide.datausage;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;

import mn.slide.datausage.util.Utils;

public class LogoutTest extends AppTestCase {

	@Test
	public void menuLogoutAsksThenReturnsToLogin() {
		MainTabActivity tabs = login();
		shadowOf(tabs).clickMenuItem(R.id.logout);
		assertEquals("Та програмаас гарах уу?", alertMessage());
		// Cancelling must leave the same tab screen in front with isLogin still set, so the second
		// menu click reaches the confirmation again.
		press(BUTTON_NEGATIVE);
		assertEquals(tabs, current());
		assertTrue(Utils.getPrefsBoolean(app, "isLogin"));
		shadowOf(tabs).clickMenuItem(R.id.logout);
		confirmLogout(tabs);
	}

	@Test
	public void historyLogoutButtonDoesTheSame() {
		MainTabActivity tabs = login();
		waitUntil("data usage", () -> tabs.getSupportFragmentManager().findFragmentByTag("UseFragment") != null);
		click(tabs, R.id.back);
		waitUntil("history", () -> tabs.getSupportFragmentManager().findFragmentByTag("MineHistoryFragment") != null
				&& tabs.findViewById(R.id.logout) != null);
		click(tabs, R.id.logout);
		assertEquals("Та програмаас гарах уу?", alertMessage());
		confirmLogout(tabs);
	}

	private void confirmLogout(MainTabActivity tabs) {
		// Taken before confirming, so the stored "time" can be checked to lie between this moment
		// and the check itself.
		long before = System.currentTimeMillis();
		press(BUTTON_POSITIVE);
		waitFor(MainActivity.class);
		assertTrue(tabs.isFinishing());
		assertFalse(Utils.getPrefsBoolean(app, "isLogin"));
		long time = app.getSharedPreferences("mn.slide.datausage", Context.MODE_PRIVATE).getLong("time", 0);
		assertTrue(time >= before && time <= System.currentTimeMillis());
	}
}
