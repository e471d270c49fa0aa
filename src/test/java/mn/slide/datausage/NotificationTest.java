/*
 * Checks the usage notification against the in-process server. With the package limit lowered, a
 * system notification and a popup with the same text appear. Tapping the popup's item closes it,
 * cancels the notification and shows the packages tab, while dismissing the popup only cancels the
 * notification. With the unchanged limit, neither appears.
 */
package mn.slide.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends AppTestCase {
	private static final String TEXT = "Таны үндсэн багцын 88% ашиглагдсан байна.";

	@Test
	public void nearlyUsedPackageNotifiesAndPopupItemOpensPackages() throws IOException {
		MainTabActivity tabs = loginWithLimit600();
		ShadowNotificationManager notifications = notifications();
		// The notification is expected under id 1, which the lookup of its text below relies on.
		waitUntil("notification", () -> notifications.size() == 1);
		assertEquals(TEXT, shadowOf(notifications.getNotification(1)).getContentText());
		PopupWindow popup = popup();
		TextView item = (TextView) ((ViewGroup) popup.getContentView()).getChildAt(0);
		assertEquals(TEXT, item.getText().toString());
		assertNull(MainApplication.notification);

		click(item);
		assertFalse(popup.isShowing());
		assertEquals(0, notifications.size());
		waitUntil("packages", () -> tabs.getSupportFragmentManager().findFragmentByTag("BuyPackageFragment") != null);
		assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("BuyPackageFragment").isVisible());
	}

	@Test
	public void dismissingThePopupCancelsTheNotification() throws IOException {
		MainTabActivity tabs = loginWithLimit600();
		ShadowNotificationManager notifications = notifications();
		waitUntil("notification", () -> notifications.size() == 1);
		popup().dismiss();
		// Runs the main thread's pending work so anything the dismissal posts has happened before
		// the notifications are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());
		assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("UseFragment").isVisible());
	}

	@Test
	public void halfUsedPackageGivesNoNotification() {
		login();
		AtomicBoolean fetched = new AtomicBoolean();
		// Runs after the app's own tasks on the same serial executor, the notification fetch among them.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> fetched.set(true));
		waitUntil("notification fetch", fetched::get);
		// The fetch's result reaches the main thread through its looper, so the looper is idled
		// before asserting that nothing was shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications().size());
		assertNull(shadowOf(app).getLatestPopupWindow());
	}

	private MainTabActivity loginWithLimit600() throws IOException {
		// The replaced text is the end of a subscriber record (activated, package type, limit in
		// MB), so the same usage becomes a larger share of a 600 MB limit.
		restartServer("yes       package   1024", "yes       package   600");
		return login();
	}

	private PopupWindow popup() {
		waitUntil("popup", () -> shadowOf(app).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
