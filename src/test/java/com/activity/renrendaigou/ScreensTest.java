package com.activity.renrendaigou;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class ScreensTest extends AppTest {

	@Test
	public void everyScreenOpensWithItsLayoutAndMenu() {
		launch();
		Class<?>[] screens = {About.class, Changepwd.class, Demanddetail.class, Help.class, LogActivity.class,
				Logcancle.class, Logcancledetail.class, Logcomdetail.class, Logcomplete.class, LoginActivity.class,
				Logissue.class, Logissuedetail.class, MainActivity.class, NearActivity.class, OtherApp.class,
				Receiveaddr.class, RegisterActivity.class, ReleaseActivity.class, Release_empty.class, RenRen.class,
				SetActivity.class, Setnewpwd.class, Upgrade.class, WellcomPage.class};
		for (Class<?> screen : screens) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
			intent.putExtra("buyid", "1");
			intent.putExtra("updateurl", "http://update.example/api/ver/update.html");
			Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
			assertTrue(screen.getSimpleName(), ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
			RoboMenu menu = new RoboMenu(a);
			assertTrue(a.onCreateOptionsMenu(menu));
			assertNotNull(screen.getSimpleName(), menu.findItem(R.id.menu_settings));
		}
	}
}
