/*
 * Checks the settings screen reached from MainActivity's settings button. It covers the version
 * text and back animation, and the push toggle's stored flag, image and server call. It also
 * covers the notices list and the mail intent with its fallback dialog. openSettings confirms the
 * slide-in transition before building the activity from the recorded intent.
 */
package com.norbevia.engsaying;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import stubs.AppServer;

public class SettingTest extends AppTest {

	SettingActivity openSettings() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.setting_btn).performClick();
		// Robolectric only records startActivity, so the test builds the activity from that intent
		// itself.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(R.anim.activity_in_r, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	@Test
	public void versionTextAndBack() throws Exception {
		SettingActivity setting = openSettings();
		assertEquals("현재 : 3.3.6", setting.ver_text.getText().toString());
		setting.back_btn.performClick();
		assertTrue(setting.isFinishing());
		assertEquals(R.anim.activity_out_l, shadowOf(setting).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void pushToggleSavesAndTellsTheServer() throws Exception {
		SettingActivity setting = openSettings();
		assertEquals("Y", setting.push_btn.getTag());
		// Each click flips the tag, the image and the PUSH preference together, then reports the
		// new value to the server from a background call, which is why push_yn is awaited.
		setting.push_btn.performClick();
		assertEquals("N", setting.push_btn.getTag());
		assertEquals(R.drawable.push_off, image(setting.push_btn));
		assertFalse(app.getSharedPreferences("PUSH", 0).getBoolean("push_yn", true));
		waitFor(() -> "N".equals(AppServer.push_yn));

		setting.push_btn.performClick();
		assertEquals("Y", setting.push_btn.getTag());
		assertEquals(R.drawable.push_on, image(setting.push_btn));
		assertTrue(app.getSharedPreferences("PUSH", 0).getBoolean("push_yn", false));
		waitFor(() -> "Y".equals(AppServer.push_yn));
	}

	@Test
	public void noticesListTheServersNotices() throws Exception {
		SettingActivity setting = openSettings();
		setting.setting_btn_01.performClick();
		Intent intent = shadowOf(setting).getNextStartedActivity();
		NoticActivity notic = Robolectric.buildActivity(NoticActivity.class, intent).setup().get();
		ListView list = notic.notic_list;
		// The adapter is set only after the notices arrive, so its presence means the load is
		// done.
		waitFor(() -> list.getAdapter() != null);
		// Board "N" holds two notices, listed in the order List returns them.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("서버 점검 안내", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
		assertEquals("3.3.6 업데이트 안내", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("프리미엄 목록을 더 빠르게 불러옵니다.", ((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
		notic.findViewById(R.id.back_btn).performClick();
		assertTrue(notic.isFinishing());
	}

	@Test
	public void mailSendsToContactOrSaysItCant() throws Exception {
		SettingActivity setting = openSettings();
		setting.setting_btn_02.performClick();
		Intent mail = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"contact@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("[초간단생활영어 앱 문의]", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// With activity checking on, no app resolves ACTION_SEND, so the second click must show
		// the fallback dialog.
		shadowOf(app).checkActivities(true);
		setting.setting_btn_02.performClick();
		assertEquals("Email을 사용 불가능한 기기입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
