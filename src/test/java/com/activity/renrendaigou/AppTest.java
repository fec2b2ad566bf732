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
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(80);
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
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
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
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertTrue("not started: " + type.getSimpleName(), intent != null);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The app's newest activity of that type (tab activities live inside MainActivity's window). */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T running(Class<T> type) {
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
		RuntimeEnvironment.getApplication().getSharedPreferences("welcom", 0).edit().putString("first", "NO").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the host", () -> Data.isGotHost);
		return main;
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for a dialog whose title or message holds the text, and returns it. */
	protected static AlertDialog dialog(String text) {
		waitFor("dialog " + text, () -> {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && (String.valueOf(shadowOf(d).getTitle()).contains(text)
					|| String.valueOf(shadowOf(d).getMessage()).contains(text));
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean shown(View v) {
		return v != null && v.isShown();
	}

	/** Registers an account through the register screen; the SMS code is read from the stand-in's phone. */
	protected void register(String phone, String pwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_register);
		RegisterActivity reg = next(RegisterActivity.class);
		type(reg, R.id.register_username, phone);
		click(reg, R.id.register_getsecuryti_btn);
		ok(dialog("获取验证码成功"));
		type(reg, R.id.register_security_edit, server.codes.get(phone));
		type(reg, R.id.register_pwdedit, pwd);
		type(reg, R.id.register_pwdaginedit, pwd);
		click(reg, R.id.register_submit);
		ok(dialog("注册成功"));
		waitFor("logged in", () -> Data.isLogin);
	}

	/** Logs in through the login screen. */
	protected void login(String phone, String pwd) {
		Data.isLogin = false;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, phone);
		type(login, R.id.login_pwd, pwd);
		click(login, R.id.login_submit);
		waitFor("logged in", () -> Data.isLogin);
	}
}
