/*
 * Drives the login, registration and password-reset screens under Robolectric against StubServer,
 * using AppTest's helpers to type, click and confirm dialogs. Each test first calls launch() so
 * the app has its host. It then triggers each validation dialog in the order the screen raises it,
 * before the successful path.
 */
package com.activity.renrendaigou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTest {

	@Test
	public void logInChecksPhoneAndPasswordThenLogsIn() {
		launch();
		register("13700000001", "secret1");
		// Cleared after register's automatic login so this screen's own login can be observed.
		Data.isLogin = false;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Ten digits, one short of the eleven required, to trigger the phone-number check.
		type(login, R.id.login_username, "1370000000");
		type(login, R.id.login_pwd, "secret1");
		click(login, R.id.login_submit);
		ok(dialog("请输入11位手机号码"));

		type(login, R.id.login_username, "13700000001");
		// Five characters, below the allowed six to fifteen.
		type(login, R.id.login_pwd, "12345");
		click(login, R.id.login_submit);
		ok(dialog("密码长度6-15"));

		// A well-formed password that differs from the registered one, so the server refuses it.
		type(login, R.id.login_pwd, "secret2");
		click(login, R.id.login_submit);
		ok(dialog("用户名或密码错误"));
		assertFalse(Data.isLogin);

		type(login, R.id.login_pwd, "secret1");
		click(login, R.id.login_submit);
		waitFor("logged in", () -> Data.isLogin);
		assertEquals("13700000001", Data.username);
		// Consumes the MainActivity start so later next() calls look past it.
		next(MainActivity.class);

		// no host yet and the config service can't be reached: the tap doesn't freeze the screen
		server.stop();
		Data.isGotHost = false;
		// The timer sets Data.isGotHost after 3000 ms. A click that waited on it would still
		// finish, but it would take at least 3 s and fail the assertion below.
		Timer watchdog = new Timer();
		watchdog.schedule(new TimerTask() {
			public void run() {
				Data.isGotHost = true;
			}
		}, 3000);
		long start = System.currentTimeMillis();
		click(login, R.id.login_submit);
		watchdog.cancel();
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	@Test
	public void registerChecksItsFieldsAndTheSmsCode() {
		launch();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.register_username, "13700000002");
		click(reg, R.id.register_getsecuryti_btn);
		ok(dialog("获取验证码成功"));
		String code = server.codes.get("13700000002");
		// The code is read from server.codes for this phone and must have five characters,
		// matching the screen's five-digit check.
		assertEquals(5, code.length());

		// Data.isselected starts true (see AppTest.startServer), so the first tap unticks the
		// terms box and shows the not-selected image.
		click(reg, R.id.register_agreebtn);
		assertFalse(Data.isselected);
		assertEquals(R.drawable.btn_notselected, shadowOf(((android.widget.ImageView) reg.findViewById(R.id.register_agreebtn)).getDrawable()).getCreatedFromResId());
		click(reg, R.id.register_submit);
		ok(dialog("注册服务条款"));
		click(reg, R.id.register_agreebtn);
		assertTrue(Data.isselected);

		type(reg, R.id.register_security_edit, "123");
		click(reg, R.id.register_submit);
		ok(dialog("请输入5位数验证码"));
		// A five-digit code guaranteed to differ from the real one, so the length check passes and
		// the server's code check fails.
		type(reg, R.id.register_security_edit, code.equals("00000") ? "11111" : "00000");
		type(reg, R.id.register_pwdedit, "secret2");
		type(reg, R.id.register_pwdaginedit, "secret3");
		click(reg, R.id.register_submit);
		ok(dialog("两次如数密码不一致"));
		type(reg, R.id.register_pwdaginedit, "secret2");
		click(reg, R.id.register_submit);
		ok(dialog("验证码错误"));

		type(reg, R.id.register_security_edit, code);
		click(reg, R.id.register_submit);
		ok(dialog("注册成功"));
		waitFor("logged in", () -> Data.isLogin);
		next(MainActivity.class);
	}

	@Test
	public void forgottenPasswordIsSetAgainWithAnSmsCode() {
		launch();
		register("13700000003", "secret1");
		Data.isLogin = false;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// near_refer on the login screen starts Setnewpwd.
		click(login, R.id.near_refer);
		Setnewpwd reset = next(Setnewpwd.class);
		type(reset, R.id.register_username, "13700000003");
		click(reset, R.id.register_getsecuryti_btn);
		ok(dialog("获取验证码成功"));
		type(reset, R.id.register_security_edit, server.codes.get("13700000003"));
		type(reset, R.id.register_pwdedit, "newpwd1");
		type(reset, R.id.register_pwdaginedit, "newpwd1");
		click(reset, R.id.register_submit);
		ok(dialog("修改成功"));
		next(LoginActivity.class);
		// Logging in with the new password shows the reset took effect on the server.
		login("13700000003", "newpwd1");
	}
}
