/*
 * Checks that failed login requests are stored in the local database and then sent to the server
 * and removed at the next start. Two logins made while the server is stopped each show the
 * connection alert and leave one stored row. After the server returns and a login succeeds,
 * running the application's onCreate again triggers the upload; the test waits until the server
 * holds both error codes and the table is empty.
 */
package mn.slide.datausage;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

public class ErrorLogTest extends AppTestCase {

	@Test
	public void failedRequestsAreSentOnceAtTheNextStart() throws Exception {
		MainActivity main = launch(MainActivity.class);
		type(main, R.id.login_editText_phoneNumber, PREPAID);
		type(main, R.id.login_editText_pass, PREPAID_PASS);
		server.stop();
		for (int i = 0; i < 2; i++) {
			click(main, R.id.login_button);
			assertEquals(app.getString(R.string.errorConnection), alertMessage());
			press(BUTTON_POSITIVE);
		}
		// One stored row per failed attempt: two clicks give a count of 2.
		assertEquals(2, stored());

		server.start(PORT);
		click(main, R.id.login_button);
		waitFor(MainTabActivity.class);
		// Calling the application's onCreate again runs the start-up step that sends the stored
		// errors.
		app.onCreate();
		waitUntil("error codes sent and removed", () -> server.errors(PREPAID).size() == 2
				&& stored() == 0);
		// The server records one code 1 per failed request.
		assertEquals(Arrays.asList(1, 1), server.errors(PREPAID));
	}

	private long stored() {
		try {
			return new DatabaseHelper(app).getErrorDao().countOf();
		} catch (SQLException e) {
			// The checked SQLException is wrapped so that stored can be used inside the waitUntil
			// lambda.
			throw new IllegalStateException(e);
		}
	}
}
