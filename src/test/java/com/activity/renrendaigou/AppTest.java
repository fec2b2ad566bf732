/*
 * Base class for the app's Robolectric tests. Before each test it starts a StubServer on port 80
 * and resets Data's static fields; after each test it stops that server. Helpers type into views,
 * click, confirm dialogs and follow started intents as a user would. waitFor keeps running the
 * main looper so results posted from the app's background threads arrive. Higher-level helpers
 * such as register, saveAddress and publish chain these steps through the real screens.
 */
package com.activity.renrendaigou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Runs the app as a user would, against the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Created fresh for every test. Subclasses may stop or replace it, and stopServer stops
	 * whichever instance the field holds at the end.
	 */
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(80);
		// Data's statics outlive activities and tests, so each test starts logged out, with no
		// host, on tab1, the terms box ticked and an empty activity list.
		Data.username = "";
		Data.token = "";
		Data.pwd = "";
		Data.HOSTNAME = "";
		Data.tag = "tab1";
		Data.logtag = "tab1";
		Data.isselected = true;
		Data.isWellcompage = false;
		Data.isGotHost = false;
		Data.isLogin = false;
		Data.isshowguide = false;
		Data.isgpsrefreshed = false;
		Data.activityList.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (background calls post their results to it). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Ten seconds overall. Each pass runs the main looper for 20 ms and then sleeps 10 ms of
		// real time so background threads can progress.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked only after the condition, so a condition that becomes true on the final pass
			// still succeeds.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The activity that the app started last, started as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Class<T> type) {
		// Started intents are popped in order and any of another class are dropped. Intents
		// skipped here are no longer available to later calls.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertTrue("not started: " + type.getSimpleName(), intent != null);
		// Built from the intent so the activity receives its extras.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The app's newest activity of that type (tab activities live inside MainActivity's window). */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T running(Class<T> type) {
		// Searched from the end, so the instance added to Data.activityList most recently wins.
		// Returns null when none matches.
		for (int i = Data.activityList.size() - 1; i >= 0; i--) {
			if (type.isInstance(Data.activityList.get(i))) {
				return (T) Data.activityList.get(i);
			}
		}
		return null;
	}

	/** Launches the app after its first run: the tabs. */
	protected MainActivity launch() {
		Data.isshowguide = true;
		// Written before MainActivity is built, so its setup already sees that the first run is
		// over.
		RuntimeEnvironment.getApplication().getSharedPreferences("welcom", 0).edit().putString("first", "NO").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the host", () -> Data.isGotHost);
		return main;
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		// performClick returns false when no click listener is attached, so this also asserts the
		// view is wired.
		assertTrue(a.findViewById(id).performClick());
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for a dialog whose title or message holds the text, and returns it. */
	protected static AlertDialog dialog(String text) {
		waitFor("dialog " + text, () -> {
			// Only the latest dialog is inspected, so an older dialog still on screen cannot
			// satisfy a later wait.
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && (String.valueOf(shadowOf(d).getTitle()).contains(text)
					|| String.valueOf(shadowOf(d).getMessage()).contains(text));
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void ok(AlertDialog d) {
		// Runs the positive button's listener, then drains whatever that queued on the main
		// looper.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean shown(View v) {
		return v != null && v.isShown();
	}

	/** The rows that a list shows (header and footer left out). */
	@SuppressWarnings("unchecked")
	protected static List<Map<String, String>> rows(ListView list) {
		List<Map<String, String>> rows = new ArrayList<>();
		// Skips the header rows at the start and the footer rows at the end. With one of each and
		// two data rows, getCount is 4 and i runs from 1 to 2.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			// Expects the list adapter's items to be maps from column names to strings.
			rows.add((Map<String, String>) list.getItemAtPosition(i));
		}
		return rows;
	}

	protected static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (Map<String, String> row : rows(list)) {
			titles.add(row.get("alist_title"));
		}
		return titles;
	}

	/** Asks the stand-in directly, as the logged-in user. */
	protected static String ask(String url) throws Exception {
		// Sends the same username and token headers the app sends, so the server answers as that
		// user.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("username", Data.username);
		c.setRequestProperty("token", Data.token);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Saves the receiving address through its screen. */
	protected static void saveAddress(String name, String phone) {
		Receiveaddr addr = Robolectric.buildActivity(Receiveaddr.class).setup().get();
		// Six values in Receiveaddr.KEYS order: name, phone, province, city, county, street.
		String[] values = {name, phone, "四川省", "成都市", "青羊区", "人民路1号"};
		int[] ids = {R.id.edittext1, R.id.edittext2, R.id.edittext3, R.id.edittext4, R.id.textView16_1, R.id.textView17_1};
		for (int i = 0; i < ids.length; i++) {
			type(addr, ids[i], values[i]);
		}
		click(addr, R.id.button1);
		ok(dialog("保存成功"));
	}

	/** Publishes a request through the publish screen. */
	protected static void publish(ReleaseActivity release, String title) {
		// Nine values in ReleaseActivity.KEYS order, with expectdate set thirty days after today
		// in ISO form.
		String[] values = {title, "A1", "王府井百货", "2", "100", java.time.LocalDate.now().plusDays(30).toString(), "原装", "现金", "20"};
		int[] ids = {R.id.textView2, R.id.textView4, R.id.textView22, R.id.textView22_1, R.id.textView7,
				R.id.textView10, R.id.textView12, R.id.textView33, R.id.textView37};
		for (int i = 0; i < ids.length; i++) {
			type(release, ids[i], values[i]);
		}
		click(release, R.id.button1);
		ok(dialog("发布成功"));
	}

	protected static void publish(String title) {
		publish(Robolectric.buildActivity(ReleaseActivity.class).setup().get(), title);
	}

	/** Registers an account through the register screen; the SMS code is read from the stand-in's phone. */
	protected void register(String phone, String pwd) {
		// Starts from the login screen's register button, so the RegisterActivity used is the one
		// the app itself started.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_register);
		RegisterActivity reg = next(RegisterActivity.class);
		type(reg, R.id.register_username, phone);
		click(reg, R.id.register_getsecuryti_btn);
		ok(dialog("获取验证码成功"));
		// server.codes holds the last code sent to each phone number.
		type(reg, R.id.register_security_edit, server.codes.get(phone));
		type(reg, R.id.register_pwdedit, pwd);
		type(reg, R.id.register_pwdaginedit, pwd);
		click(reg, R.id.register_submit);
		ok(dialog("注册成功"));
		waitFor("logged in", () -> Data.isLogin);
	}

	/** Logs in through the login screen. */
	protected void login(String phone, String pwd) {
		// Cleared first so the wait below can only succeed through this login.
		Data.isLogin = false;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, phone);
		type(login, R.id.login_pwd, pwd);
		click(login, R.id.login_submit);
		waitFor("logged in", () -> Data.isLogin);
	}
}
