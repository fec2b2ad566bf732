package com.activity.renrendaigou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SetTest extends AppTest {

	private SetActivity setTab() {
		launch();
		MainActivity.getTabHost().setCurrentTabByTag("tab4");
		return running(SetActivity.class);
	}

	@Test
	public void logOutExitAndGuidePagesWorkWithoutServer() {
		setTab();
		register("13900000001", "secret1");
		SetActivity set = setTab();
		click(set, R.id.exit);
		assertFalse(Data.isLogin);
		assertFalse(shown(set.findViewById(R.id.exit)));
		assertTrue(shown(set.findViewById(R.id.button8)));
		next(LoginActivity.class);

		set = setTab();
		click(set, R.id.exitsystem);
		dialog("是否退出系统");

		click(set, R.id.button6);
		assertEquals(View.GONE, MainActivity.getTabHost().getVisibility());
		assertEquals(View.VISIBLE, MainActivity.getWellcom().getVisibility());
		assertTrue(MainActivity.getWellcom().findViewById(R.id.page5_rela).performClick());
		assertEquals(View.VISIBLE, MainActivity.getTabHost().getVisibility());
		assertEquals(View.GONE, MainActivity.getWellcom().getVisibility());
	}

	@Test
	public void checkForNewVersion() throws Exception {
		SetActivity set = setTab();
		System.setProperty("stub.version", "1.0");
		click(set, R.id.button5);
		ok(dialog("当前已是最新版本"));

		System.setProperty("stub.version", "1.1");
		click(set, R.id.button5);
		ok(dialog("发现新版本"));
		Upgrade upgrade = next(Upgrade.class);
		String url = shadowOf((WebView) upgrade.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(ask(url).contains("新版本 1.1"));
		System.clearProperty("stub.version");

		server.stop();
		click(set, R.id.button5);
		dialog("系统错误");
	}

	@Test
	public void webPagesLoad() throws Exception {
		Class<?>[] screens = {Help.class, About.class, OtherApp.class};
		for (Class<?> screen : screens) {
			android.app.Activity a = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class)).setup().get();
			String url = shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
			assertTrue(url, ask(url).contains("<h1>"));
		}
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(reg, R.id.register_text2);
		assertTrue(shown(reg.findViewById(R.id.con2)));
		assertTrue(ask(shadowOf((WebView) reg.findViewById(R.id.con2)).getLastLoadedUrl()).contains("注册服务条款"));
		click(reg, R.id.register_returnbtn);
		assertTrue(shown(reg.findViewById(R.id.con1)));
	}

	@Test
	public void receivingAddressNeedsLoginIsCheckedAndKept() {
		SetActivity set = setTab();
		click(set, R.id.button1);
		dialog("您还未登陆");

		register("13900000002", "secret2");
		set = setTab();
		click(set, R.id.button1);
		Receiveaddr addr = next(Receiveaddr.class);
		type(addr, R.id.edittext1, "张三");
		click(addr, R.id.button1);
		dialog("请填写完整的收货地址");

		saveAddress("李四", "13912345678");
		addr = Robolectric.buildActivity(Receiveaddr.class).setup().get();
		assertEquals("李四", text(addr, R.id.edittext1));
		assertEquals("人民路1号", text(addr, R.id.textView17_1));
	}

	@Test
	public void changePassword() {
		SetActivity set = setTab();
		click(set, R.id.button2);
		dialog("您还未登陆");

		register("13900000003", "secret3");
		set = setTab();
		click(set, R.id.button2);
		Changepwd change = next(Changepwd.class);
		type(change, R.id.edittext1, "wrongpwd");
		type(change, R.id.edittext2, "newpwd3");
		type(change, R.id.edittext3, "newpwd3");
		click(change, R.id.button1);
		assertTrue(shadowOf(dialog("修改密码失败")).getMessage().toString().contains("原密码错误"));

		type(change, R.id.edittext3, "other33");
		click(change, R.id.button1);
		dialog("两次输入密码不一致");

		String token = Data.token;
		type(change, R.id.edittext1, "secret3");
		type(change, R.id.edittext3, "newpwd3");
		click(change, R.id.button1);
		ok(dialog("修改密码成功"));
		assertNotEquals(token, Data.token);
		login("13900000003", "newpwd3");
	}
}
