/*
 * Covers the login screen: a wrong then a right password, what is saved on success, prompts for
 * missing fields, the registration and forgotten-password links, and a confirmation code that is
 * skipped at registration and activated at the next start. Alerts are read and dismissed through
 * the inherited helpers, and saved state is checked through Utils preference getters.
 */
package mn.slide.datausage;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import mn.slide.datausage.connection.ServiceClient;
import mn.slide.datausage.util.Utils;

public class LoginTest extends AppTestCase {

	@Test
	public void registeredNumberLogsInToDataUsage() {
		MainActivity main = launch(MainActivity.class);
		type(main, R.id.login_editText_phoneNumber, PREPAID);
		type(main, R.id.login_editText_pass, "secret12345");
		click(main, R.id.login_button);
		assertEquals("Утасны дугаар эсвэл нууц үг буруу байна!", alertMessage());
		// The error alert is dismissed before retrying so that the next alert read is the new one.
		press(BUTTON_POSITIVE);
		type(main, R.id.login_editText_pass, PREPAID_PASS);
		click(main, R.id.login_button);
		MainTabActivity tabs = waitFor(MainTabActivity.class);
		assertEquals(PREPAID, tabs.loginResponse.msisdn);
		assertEquals(PREPAID, Utils.getPrefsString(app, "msisdn"));
		// Success saves the number, a 32-character token equal to the response's, the password and
		// isLogin.
		assertEquals(32, Utils.getPrefsString(app, "token").length());
		assertEquals(tabs.loginResponse.token, Utils.getPrefsString(app, "token"));
		assertEquals(PREPAID_PASS, Utils.getPrefsString(app, "pass"));
		assertTrue(Utils.getPrefsBoolean(app, "isLogin"));
		waitUntil("data usage", () -> tabs.getSupportFragmentManager().findFragmentByTag("UseFragment") != null);
		assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("UseFragment").isVisible());
		assertEquals("1024MB", ((TextView) tabs.findViewById(R.id.dataType1)).getText().toString());
	}

	@Test
	public void emptyFieldsAreAskedFor() {
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.login_button);
		assertEquals(app.getString(R.string.needUserName), alertMessage());
		press(BUTTON_POSITIVE);
		type(main, R.id.login_editText_phoneNumber, PREPAID);
		// A password made only of spaces counts as empty, so the password prompt appears and
		// isLogin stays false.
		type(main, R.id.login_editText_pass, "   ");
		click(main, R.id.login_button);
		assertEquals(app.getString(R.string.needPass), alertMessage());
		assertFalse(Utils.getPrefsBoolean(app, "isLogin"));
	}

	@Test
	public void linksOpenRegistrationAndForgottenPasswordPage() {
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.registration);
		waitFor(RegistrationActivity.class);
		click(main, R.id.forget_pass);
		// outside collects intents that leave the app; the forgotten-password link sends a VIEW
		// intent for ServiceClient.FORGET_PASS.
		waitUntil("browser", () -> !outside.isEmpty());
		assertEquals(Intent.ACTION_VIEW, outside.get(0).getAction());
		assertEquals(ServiceClient.FORGET_PASS, outside.get(0).getDataString());
	}

	@Test
	public void pendingCodeIsAskedAtTheNextStartAndActivates() {
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.registration);
		RegistrationActivity reg = waitFor(RegistrationActivity.class);
		type(reg, R.id.reg_editText_phoneNumber, "88005566");
		type(reg, R.id.reg_editText_email, "tuya@example.com");
		type(reg, R.id.reg_editText_pass1, "tuya2026");
		type(reg, R.id.reg_editText_pass2, "tuya2026");
		click(reg, R.id.reg_button);
		// Dismissing the code prompt with no input leaves the code pending; both activities are
		// finished so the next launch acts as a fresh start.
		typeInAlert("");
		press(BUTTON_NEGATIVE);
		reg.finish();
		main.finish();

		MainActivity next = launch(MainActivity.class);
		// The new launch carries isCode, so it asks for the code; entering the one the server
		// texted activates the account and clears the isCode preference.
		assertTrue(next.getIntent().getBooleanExtra("isCode", false));
		typeInAlert(server.sms("88005566"));
		press(BUTTON_POSITIVE);
		assertEquals("Амжилттай", alertMessage());
		assertFalse(Utils.getPrefsBoolean(app, "isCode"));
	}
}
