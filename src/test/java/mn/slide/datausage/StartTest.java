/*
 * Checks app start. The first start fetches the data types and opens login, and a stored session
 * opens the tabs. The splash screen also compares the server's version. A newer version asks to
 * update: a required one ignores back, and confirming opens the store page. No connection or a
 * failed version request shows a warning and then goes on to login.
 */
package mn.slide.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

import mn.slide.datausage.connection.ServiceClient;

public class StartTest extends AppTestCase {

	@Test
	public void firstStartFetchesDataTypesAndOpensLogin() {
		MainActivity main = launch(MainActivity.class);
		assertFalse(main.getIntent().getBooleanExtra("isCode", false));
		assertNull(alert());
		waitUntil("data types", () -> MainApplication.getDataTypes() != null);
		assertEquals(8, MainApplication.getDataTypes().size());
		// Sizes come as the server writes them: a whole 1024 MB as "1 GB", 200 MB as is.
		assertEquals("1 GB", MainApplication.getPackageCapacity("DATA1G"));
		assertEquals("200 MB", MainApplication.getPackageCapacity("GG200"));
	}

	@Test
	public void loggedInStartOpensTabsWithTheStoredSession() {
		login().finish();
		MainTabActivity tabs = launch(MainTabActivity.class);
		// No extras, so the tabs run only on the session stored by the earlier login.
		assertNull(tabs.getIntent().getExtras());
		waitUntil("usage fetched with the stored token", () -> tabs.loginResponse != null);
		assertEquals("1024MB", ((TextView) tabs.findViewById(R.id.dataType1)).getText().toString());
	}

	@Test
	public void newerVersionOpensTheStorePage() throws Exception {
		serveVersion("1.1 false");
		SplashScreenActivity splash = launch(SplashScreenActivity.class);
		assertEquals(app.getString(R.string.newVersion), alertMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil("store page", () -> !outside.isEmpty());
		assertEquals(Intent.ACTION_VIEW, outside.get(0).getAction());
		assertEquals(ServiceClient.GOOGLE, outside.get(0).getDataString());
		assertTrue(splash.isFinishing());
		// Nothing of the app stays open once the store page is opened.
		assertNull(current());
	}

	@Test
	public void onlyAnOptionalUpdateCanBeDismissedAndThenTheAppGoesOn() throws Exception {
		serveVersion("1.1 true");
		SplashScreenActivity required = launch(SplashScreenActivity.class);
		assertEquals(app.getString(R.string.newVersion), alertMessage());
		// Back is ignored while the update is required. With the optional one below, back closes
		// the alert and the app goes on without the store.
		alert().onBackPressed();
		assertNotNull(alert());
		alert().dismiss();
		required.finish();

		serveVersion("1.1 false");
		launch(SplashScreenActivity.class);
		assertEquals(app.getString(R.string.newVersion), alertMessage());
		alert().onBackPressed();
		waitFor(MainActivity.class);
		assertTrue(outside.isEmpty());
	}

	@Test
	public void olderMajorVersionIsNotNewer() throws Exception {
		serveVersion("0.9 false");
		launch(MainActivity.class);
		assertNull(alert());
	}

	@Test
	public void noConnectionWarnsThenGoesOn() {
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		launch(SplashScreenActivity.class);
		assertEquals(app.getString(R.string.no_internet), alertMessage());
		// Advances the main looper's clock by one second so the step the splash screen schedules
		// after the warning can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(MainActivity.class);
		assertNull(MainApplication.getDataTypes());
	}

	@Test
	public void failedVersionRequestWarnsThenGoesOn() {
		// With the server stopped, the version request fails, which gives the connection error
		// rather than the no-internet one.
		server.stop();
		launch(SplashScreenActivity.class);
		assertEquals(app.getString(R.string.errorConnection), alertMessage());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(MainActivity.class);
	}

	private void serveVersion(String version) throws Exception {
		restartServer("version 1.0 false", "version " + version);
	}
}
