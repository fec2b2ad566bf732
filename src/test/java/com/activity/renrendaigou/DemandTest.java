/*
 * Follows a purchase request end to end against StubServer: publishing with validation, showing it
 * in the nearby list with distances, being taken on by another user, and being cancelled. Account
 * A (13600000001) publishes and account B (13600000002) takes requests on. register and logInAsB
 * each leave their account logged in. Results are checked through the list views, Data's fields,
 * and the intents the app starts.
 */
package com.activity.renrendaigou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

public class DemandTest extends AppTest {

	/** User A publishes a request; the app lands on the Log tab's published list. */
	private void publishAsA(String title) {
		// A's saved address uses phone 13912345678, which the call checks in later tests expect.
		register("13600000001", "secret1");
		saveAddress("李四", "13912345678");
		publish(title);
		next(MainActivity.class);
		// Waits until the published list screen exists and shows the new title.
		waitFor("published list", () -> Data.logissue != null && titles(Logissue.listView).contains(title));
	}

	private void logInAsB() {
		// Cleared so register's wait on Data.isLogin can only be met by B's login.
		Data.isLogin = false;
		register("13600000002", "secret2");
	}

	@Test
	public void publishAsksGuestToLogInChecksFieldsAndShowsInBothLists() {
		launch();
		MainActivity.getTabHost().setCurrentTabByTag("tab2");
		// As a guest, opening tab2 shows the not-logged-in dialog.
		dialog("您还未登陆");

		register("13600000001", "secret1");
		// Launched again after registering, so tab2 now opens ReleaseActivity.
		launch();
		MainActivity.getTabHost().setCurrentTabByTag("tab2");
		ReleaseActivity release = next(ReleaseActivity.class);
		assertEquals(release, Data.releaseActivity);
		// With every field empty, validation stops at the first required field, the title.
		click(release, R.id.button1);
		dialog("请填写标题");
		// brandtype and content stay empty because they are optional.
		type(release, R.id.textView2, "代购奶粉");
		type(release, R.id.textView22, "王府井百货");
		type(release, R.id.textView22_1, "2");
		type(release, R.id.textView7, "100");
		type(release, R.id.textView10, java.time.LocalDate.now().plusDays(30).toString());
		type(release, R.id.textView33, "现金");
		type(release, R.id.textView37, "20");
		click(release, R.id.button1);
		// The address check runs only after the form passes, and its OK button starts Receiveaddr.
		ok(dialog("请先设置收货地址"));
		// Consumes that Receiveaddr intent, since saveAddress builds its own instance.
		next(Receiveaddr.class);
		saveAddress("李四", "13813810000");
		publish(release, "代购奶粉");
		next(MainActivity.class);
		waitFor("published list", () -> Data.logissue != null && titles(Logissue.listView).equals(Arrays.asList("代购奶粉")));

		logInAsB();
		launch();
		NearActivity near = running(NearActivity.class);
		waitFor("near list", () -> titles(near.getListView()).size() == 1);
		Map<String, String> row = rows(near.getListView()).get(0);
		assertEquals("0.00km", row.get("alist_distance_req"));
		assertEquals("王府井百货", row.get("alist_address_req"));
		// The four address parts from saveAddress joined in province, city, county, street order.
		assertEquals("四川省成都市青羊区人民路1号", row.get("alist_address"));
		assertTrue(row.get("alist_state").startsWith("还剩"));

		// Position 1 is the first data row, after the header.
		near.getListView().performItemClick(null, 1, 0);
		Demanddetail detail = next(Demanddetail.class);
		waitFor("details", () -> text(detail, R.id.textView2).equals("代购奶粉"));
		// Contact details are masked: 李四 shows as 李**, and 13813810000 as 138****0000.
		assertEquals("李**", text(detail, R.id.textView15));
		assertEquals("138****0000", text(detail, R.id.textView17));
		// Matches 2 × 100 + 20 from the published number, expected price and fee.
		assertEquals("220.00", text(detail, R.id.textView35));
	}

	@Test
	public void nearListFollowsTheGpsFixAndRefreshes() throws Exception {
		launch();
		NearActivity empty = running(NearActivity.class);
		// Nothing is published yet, so the empty notice shows.
		waitFor("empty notice", () -> shown(empty.findViewById(R.id.emptyinfo)));
		ActivityController<NearActivity> closed = Robolectric.buildActivity(NearActivity.class).setup();
		LocationManager closedLm = (LocationManager) closed.get().getSystemService(android.content.Context.LOCATION_SERVICE);
		closed.destroy(); // closed before a fix: the GPS is let go
		assertTrue(shadowOf(closedLm).getLocationUpdateListeners().isEmpty());

		publishAsA("代购手机");
		// The refresh button reloads the list, which now holds A's request.
		click(empty, R.id.near_refresh);
		waitFor("refreshed", () -> titles(empty.getListView()).equals(Arrays.asList("代购手机")));
		assertEquals(View.GONE, empty.findViewById(R.id.emptyinfo).getVisibility());

		// This fix is 0.1 degree of longitude east of ReleaseActivity's fallback position, at the
		// same latitude. The row is then expected to read 9.57km.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(104.16327);
		fix.setLatitude(30.66074);
		LocationManager lm = (LocationManager) empty.getSystemService(android.content.Context.LOCATION_SERVICE);
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		// The fix is shown in a dialog with both longitude and latitude.
		assertTrue(shadowOf(dialog("104.16327")).getMessage().toString().contains("30.66074"));
		waitFor("distance from the fix", () -> rows(empty.getListView()).size() == 1
				&& "9.57km".equals(rows(empty.getListView()).get(0).get("alist_distance_req")));
		assertTrue(Data.isgpsrefreshed);

		// the server can't be reached: the loading notice goes and the refresh button works again
		Thread.sleep(500); // the list settles
		shadowOf(android.os.Looper.getMainLooper()).idle();
		server.stop();
		click(empty, R.id.near_refresh);
		waitFor("loading hidden after the failure", () -> empty.findViewById(R.id.rela_loading).getVisibility() == View.GONE);
		// A new server on the same port. The list it returns brings back the empty notice.
		server = new StubServer(80);
		click(empty, R.id.near_refresh);
		waitFor("refreshed again", () -> shown(empty.findViewById(R.id.emptyinfo)));
	}

	@Test
	public void anotherUserTakesItOnAndCallsThePublisher() throws Exception {
		launch();
		publishAsA("代购相机");
		// Logged out so the detail screen is used as a guest.
		Data.isLogin = false;
		launch();
		NearActivity near = running(NearActivity.class);
		waitFor("near list", () -> titles(near.getListView()).size() == 1);
		near.getListView().performItemClick(null, 1, 0);
		Demanddetail detail = next(Demanddetail.class);
		waitFor("details", () -> text(detail, R.id.textView2).equals("代购相机"));
		click(detail, R.id.button1);
		// Taking a request on as a guest is refused.
		dialog("您还未登陆");

		login("13600000001", "secret1"); // the publisher can't take on their own request
		click(detail, R.id.button1);
		dialog("不能代购自己发布的代购");
		// B is now logged in and takes it on.
		logInAsB();
		click(detail, R.id.button1);
		// Polls B's finished list on the server until it includes the request.
		waitFor("taken", () -> {
			try {
				return ask("http://app.service.example/api/server/myfinishlist.aspx?pageindex=1&pagesize=10").contains("代购相机");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Intent[] call = new Intent[1];
		waitFor("the call", () -> {
			// Drains every started intent and keeps the last ACTION_CALL.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (Intent.ACTION_CALL.equals(i.getAction())) {
					call[0] = i;
				}
			}
			return call[0] != null;
		});
		// The call goes to the phone in A's saved address, not to A's account number.
		assertEquals("tel:13912345678", call[0].getDataString());
		assertEquals("tab3", Data.tag);
		assertEquals("tab3", Data.logtag);

		launch();
		waitFor("completed list", () -> Data.logcomplete != null && titles(Logcomplete.listView).equals(Arrays.asList("代购相机")));
		Logcomplete.listView.performItemClick(null, 1, 0);
		Logcomdetail done = next(Logcomdetail.class);
		waitFor("details", () -> text(done, R.id.textView2).equals("代购相机"));
		// textView19 masks A's account phone and textView17 the address phone.
		assertEquals("136****0001", text(done, R.id.textView19));
		assertEquals("139****5678", text(done, R.id.textView17));
		// tel1 dials the address phone and tel2 dials the publisher's account phone.
		click(done, R.id.tel1);
		assertEquals("tel:13912345678", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		click(done, R.id.tel2);
		assertEquals("tel:13600000001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void cancelMovesItToTheCancelledList() {
		launch();
		publishAsA("代购手表");
		// Position 1 opens the first published request.
		Logissue.listView.performItemClick(null, 1, 0);
		Logissuedetail detail = next(Logissuedetail.class);
		waitFor("details", () -> text(detail, R.id.textView2).equals("代购手表"));
		click(detail, R.id.button_issuedetail);
		ok(dialog("取消代购成功"));
		// Cancelling selects the cancelled sub-list, logtag tab2.
		assertEquals("tab2", Data.logtag);
		next(MainActivity.class);
		waitFor("cancelled list", () -> Data.logcancle != null && titles(Logcancle.listView).equals(Arrays.asList("代购手表")));
		assertTrue(titles(Logissue.listView).isEmpty());

		Logcancle.listView.performItemClick(null, 1, 0);
		Logcancledetail cancelled = next(Logcancledetail.class);
		waitFor("details", () -> text(cancelled, R.id.textView2).equals("代购手表"));
		// Logcancledetail's layout has no cancel button.
		assertNull(cancelled.findViewById(R.id.button_issuedetail));
		// Changed first so that the value checked next can only come from the back button's own
		// assignment.
		Data.logtag = "tab1";
		click(cancelled, R.id.near_login);
		assertEquals("tab2", Data.logtag);
		next(MainActivity.class);
	}
}
