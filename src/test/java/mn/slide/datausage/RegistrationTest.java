/*
 * Checks the registration screen against the in-process server. The form's checks fire one at a
 * time, and a valid new number gets an SMS code that activates it for login. A number or email
 * already on the server is refused, and a wrong code fails.
 */
package mn.slide.datausage;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mn.slide.datausage.util.Utils;

public class RegistrationTest extends AppTestCase {

	@Test
	public void fieldsAreCheckedInOrder() {
		RegistrationActivity reg = open();
		// Each row changes one field of the row before, so the alert moves to the next check and
		// row i is answered by messages[i]. The passwords go from six characters to letters only,
		// then to letters and digits without a repeat, then to a repeat that differs.
		String[][] steps = {
				{ "", "", "", "" },
				{ "88005566", "", "", "" },
				{ "88005566", "tuya.example.com", "", "" },
				{ "88005566", "tuya@example.com", "", "" },
				{ "88005566", "tuya@example.com", "tuya26", "" },
				{ "88005566", "tuya@example.com", "tuyatuya", "" },
				{ "88005566", "tuya@example.com", "tuya2026", "" },
				{ "88005566", "tuya@example.com", "tuya2026", "tuya2027" } };
		int[] messages = { R.string.needUserName, R.string.needEmail, R.string.needEmail1, R.string.needPass,
				R.string.needPass2, R.string.needPass4, R.string.needPass1, R.string.needPass3 };
		for (int i = 0; i < steps.length; i++) {
			fill(reg, steps[i][0], steps[i][1], steps[i][2], steps[i][3]);
			assertEquals(app.getString(messages[i]), alertMessage());
			press(BUTTON_POSITIVE);
		}
		// No row passes every check, so no activation code is sent.
		assertNull(server.sms("88005566"));
	}

	@Test
	public void newNumberRegistersActivatesAndLogsIn() {
		RegistrationActivity reg = open();
		fill(reg, "88005566", "tuya@example.com", "tuya2026", "tuya2026");
		typeInAlert(sms("88005566"));
		assertTrue(Utils.getPrefsBoolean(app, "isCode"));
		press(BUTTON_POSITIVE);
		assertEquals("Амжилттай", alertMessage());
		press(BUTTON_POSITIVE);
		click(reg, R.id.back);
		MainActivity main = waitFor(MainActivity.class);
		type(main, R.id.login_editText_phoneNumber, "88005566");
		type(main, R.id.login_editText_pass, "tuya2026");
		click(main, R.id.login_button);
		assertEquals("88005566", waitFor(MainTabActivity.class).loginResponse.msisdn);
	}

	@Test
	public void takenNumberOrEmailIsRefused() {
		RegistrationActivity reg = open();
		fill(reg, PREPAID, "tuya@example.com", "tuya2026", "tuya2026");
		assertEquals("Дугаар бүртгэлтэй байна!", alertMessage());
		press(BUTTON_POSITIVE);
		fill(reg, "88005566", "bold@example.com", "tuya2026", "tuya2026");
		assertEquals("И-Мэйл хаяг бүртгэлтэй байна!", alertMessage());
		assertNull(server.sms("88005566"));
	}

	@Test
	public void wrongCodeFails() {
		RegistrationActivity reg = open();
		fill(reg, "88005566", "tuya@example.com", "tuya2026", "tuya2026");
		// Prefixing "1" turns the server's four-digit code, for example 0427, into 10427, which
		// can never equal it.
		typeInAlert("1" + sms("88005566"));
		press(BUTTON_POSITIVE);
		assertEquals("Амжилтгүй", alertMessage());
		assertTrue(Utils.getPrefsBoolean(app, "isCode"));
	}

	private RegistrationActivity open() {
		click(launch(MainActivity.class), R.id.registration);
		return waitFor(RegistrationActivity.class);
	}

	private String sms(String number) {
		waitUntil("the SMS", () -> server.sms(number) != null);
		return server.sms(number);
	}

	private void fill(RegistrationActivity reg, String number, String email, String pass, String again) {
		type(reg, R.id.reg_editText_phoneNumber, number);
		type(reg, R.id.reg_editText_email, email);
		type(reg, R.id.reg_editText_pass1, pass);
		type(reg, R.id.reg_editText_pass2, again);
		click(reg, R.id.reg_button);
	}
}
