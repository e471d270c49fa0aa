package mn.slide.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTestCase {

	@Test
	public void registeredNumberLogsInToDataUsage() {
		MainTabActivity tabs = login();
		assertEquals(AppTestCase.PREPAID, tabs.loginResponse.msisdn);
		waitUntil("data usage", () -> tabs.getSupportFragmentManager().findFragmentByTag("UseFragment") != null);
		assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("UseFragment").isVisible());
	}
}
