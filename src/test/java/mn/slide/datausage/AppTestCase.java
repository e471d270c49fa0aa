package mn.slide.datausage;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import carrier.CarrierServer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Runs the app as a user would: the carrier stand-in serves the sample state on a loopback port,
 * started activities are created in turn and finished ones destroyed, and waits idle the main
 * looper while the app's requests run on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	static final String PREPAID = "88001122";
	static final String PREPAID_PASS = "secret1234";

	static final int PORT = freePort();

	static {
		System.setProperty("datausage.server", "http://127.0.0.1:" + PORT + "/mobile.php/data/");
		System.setProperty("http.keepAlive", "false");
	}

	protected CarrierServer server;
	protected MainApplication app;
	/** Intents that leave the app, such as the store page or the browser. */
	protected final List<Intent> outside = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
	private final List<Activity> destroyed = new ArrayList<>();

	@Before
	public void startServer() throws IOException {
		restartServer("", "");
		app = (MainApplication) RuntimeEnvironment.getApplication();
		// A new process starts without the last one's notification or data types.
		MainApplication.notification = null;
		app.setDataTypes(null);
	}

	@After
	public void tearDown() {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			if (!destroyed.contains(controllers.get(i).get())) {
				controllers.get(i).destroy();
			}
		}
		server.stop();
	}

	/** Serves the sample state again on the same port, with one piece of its text replaced. */
	protected void restartServer(String text, String replacement) throws IOException {
		if (server != null) {
			server.stop();
		}
		server = new CarrierServer(new String(Files.readAllBytes(Paths.get("stubs/server/state.txt")),
				StandardCharsets.UTF_8).replace(text, replacement));
		server.start(PORT);
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Launches the app from its launcher activity and waits for the screen it routes to. */
	protected <T extends Activity> T launch(Class<T> expected) {
		controllers.add(Robolectric.buildActivity(SplashScreenActivity.class).setup());
		return waitFor(expected);
	}

	/** Starts one of the app's screens with the given intent, as another screen would. */
	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Recreates a screen with its saved state, as a rotation does, and returns the new one. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T recreate(T activity) {
		for (ActivityController<? extends Activity> controller : controllers) {
			if (controller.get() == activity) {
				return (T) controller.recreate().get();
			}
		}
		throw new IllegalArgumentException("not started here: " + activity);
	}

	/** Taps the package at the position of the package tab and returns the buy screen. */
	protected BuyActivity tap(MainTabActivity tabs, int position) {
		click(tabs, R.id.checkBox3);
		Fragment f = tabs.getSupportFragmentManager().findFragmentByTag("BuyPackageFragment");
		StickyListHeadersListView list = (StickyListHeadersListView) f.getView().findViewById(R.id.listview);
		waitUntil("packages", () -> list.getAdapter().getCount() > 0);
		list.getWrappedList().performItemClick(null, position, position);
		return waitFor(BuyActivity.class);
	}

	/** Logs the prepaid subscriber in from the app's start and returns the tab screen. */
	protected MainTabActivity login() {
		MainActivity main = launch(MainActivity.class);
		type(main, R.id.login_editText_phoneNumber, PREPAID);
		type(main, R.id.login_editText_pass, PREPAID_PASS);
		click(main, R.id.login_button);
		return waitFor(MainTabActivity.class);
	}

	protected void waitUntil(String what, BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			follow();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected <T extends Activity> T waitFor(Class<T> cls) {
		waitUntil(cls.getSimpleName(), () -> cls.isInstance(current()));
		return cls.cast(current());
	}

	/** The newest activity that is still running. */
	protected Activity current() {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			Activity activity = controllers.get(i).get();
			if (!activity.isFinishing() && !destroyed.contains(activity)) {
				return activity;
			}
		}
		return null;
	}

	private void follow() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				outside.add(intent);
				continue;
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				// The platform finishes the task's other screens first; Robolectric does not.
				for (ActivityController<? extends Activity> controller : controllers) {
					controller.get().finish();
				}
			}
			try {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				controllers.add(Robolectric.buildActivity(cls, intent).setup());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
			Activity activity = controller.get();
			if (activity.isFinishing() && !destroyed.contains(activity)) {
				destroyed.add(activity);
				controller.pause().stop().destroy();
			}
		}
	}

	/** The newest alert on screen that is not a loading dialog, or null. */
	protected AlertDialog alert() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** Waits for an alert and returns its message. */
	protected String alertMessage() {
		waitUntil("an alert", () -> alert() != null);
		return String.valueOf(shadowOf(alert()).getMessage());
	}

	/** Taps a button of the newest alert (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
	protected void press(int button) {
		waitUntil("an alert", () -> alert() != null);
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the text field of the newest alert that has one, such as the SMS code dialog. */
	protected void typeInAlert(String text) {
		waitUntil("an alert with a field", () -> alert() != null && shadowOf(alert()).getView() instanceof EditText);
		((EditText) shadowOf(alert()).getView()).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
