package mn.slide.datausage;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ErrorLogTest extends AppTestCase {

	@Test
	public void failedRequestsAreSentAtTheNextStart() throws Exception {
		MainActivity main = launch(MainActivity.class);
		type(main, R.id.login_editText_phoneNumber, PREPAID);
		type(main, R.id.login_editText_pass, PREPAID_PASS);
		server.stop();
		for (int i = 0; i < 2; i++) {
			click(main, R.id.login_button);
			assertEquals(app.getString(R.string.errorConnection), alertMessage());
			press(BUTTON_POSITIVE);
		}
		assertEquals(2, new DatabaseHelper(app).getErrorDao().countOf());

		server.start(PORT);
		click(main, R.id.login_button);
		waitFor(MainTabActivity.class);
		app.onCreate();
		waitUntil("error codes sent", () -> server.errors(PREPAID).size() == 2);
		assertEquals(Arrays.asList(1, 1), server.errors(PREPAID));
	}
}
