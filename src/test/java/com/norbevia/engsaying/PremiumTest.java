/*
 * Checks the premium list against the local server. It covers the first page and two-per-row
 * layout, phone and tablet image heights, the sort tabs, paging and pull-to-refresh, and failure
 * handling. It also covers the purchase overlay, the detail and CustomTextView's text fitting.
 * Paging tests call the list's scroll listener directly, so each load is triggered at a known
 * moment.
 */
package com.norbevia.engsaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.AppServer;

public class PremiumTest extends AppTest {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}


	@Test
	public void firstPageNewestFirstTwoARow() throws Exception {
		MainActivity main = launch();
		PremiumLayout premium = main.premium_layout;
		// Six items shown two per row make 3 rows; total is the board's Count of 9.
		assertEquals(AppServer.PAGE, premium.json_array.length());
		assertEquals(9, premium.total);
		assertEquals(3, premium.list_View.getAdapter().getCount());
		View row = premium.list_View.getChildAt(0);
		assertEquals("Actions speak louder than words.", text(row, R.id.item_text_01));
		assertEquals("73", text(row, R.id.like_count_1));
		assertEquals("9", text(row, R.id.re_count_1));
		assertEquals("Keep your chin up.", text(row, R.id.item_text_02));
		// The title is measured at the size it was fitted to, so no line is cut off.
		TextView title = row.findViewById(R.id.item_text_01);
		assertEquals(title.getLayout().getHeight(), title.getHeight());
		// Phone rows use 120dp images, converted by density with one pixel of slack; the tablet
		// test expects 200dp.
		assertEquals(120 * app.getResources().getDisplayMetrics().density, row.findViewById(R.id.item_img_01).getLayoutParams().height, 1);
		// Loading the "T" sort records the newest creation under "premium" in SaveLast.
		assertEquals("2026-11-09 09:00:00", app.getSharedPreferences("SaveLast", 0).getString("premium", ""));
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletUsesItem2Rows() throws Exception {
		View row = launch().premium_layout.list_View.getChildAt(0);
		assertEquals(200 * app.getResources().getDisplayMetrics().density, row.findViewById(R.id.item_img_01).getLayoutParams().height, 1);
	}

	@Test
	public void sortTabsReloadAndSwapImages() throws Exception {
		PremiumLayout premium = launch().premium_layout;
		premium.sort_layout_02.performClick();
		// "P" puts the most liked item, index 5, first; waiting on it tells the test the reload
		// has finished.
		waitFor(() -> premium.json_array.optJSONObject(0).optString("index").equals("5"));
		assertEquals(R.drawable.item_tab01_no, image(premium.sort_img_01));
		assertEquals(R.drawable.item_tab02, image(premium.sort_img_02));
		// Only "T" saves the newest creation.
		assertEquals("2026-11-09 09:00:00", app.getSharedPreferences("SaveLast", 0).getString("premium", ""));

		premium.sort_layout_01.performClick();
		// Back on "T", the newest item, index 9, leads again.
		waitFor(() -> premium.json_array.optJSONObject(0).optString("index").equals("9"));
		assertEquals(R.drawable.item_tab01, image(premium.sort_img_01));
		assertEquals(R.drawable.item_tab02_no, image(premium.sort_img_02));
	}

	@Test
	public void pagingStopsAtCountAndRefreshGoesBackToPageOne() throws Exception {
		PremiumLayout premium = launch().premium_layout;
		AbsListView.OnScrollListener scroll = shadowOf(premium.list_View).getOnScrollListener();
		scroll.onScrollStateChanged(premium.list_View, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// First 0 with 3 of 3 rows visible puts the last row on screen, which requests page 2.
		scroll.onScroll(premium.list_View, 0, 3, 3);
		// Page 2 brings the last 3 of the 9 items.
		waitFor(() -> premium.json_array.length() == 9 && premium.mIsLoadingMore);
		assertEquals(2, premium.page);
		// An odd count hides the right cell of the last row.
		View last = premium.list_View.getAdapter().getView(4, null, premium.list_View);
		assertEquals(View.INVISIBLE, last.findViewById(R.id.item_02).getVisibility());
		// Nine items make 5 rows; reaching that end again must not ask for page 3, since all of
		// Count is loaded.
		scroll.onScroll(premium.list_View, 2, 3, 5);
		assertEquals(2, premium.page);

		premium.swipe_refresh_layout.setRefreshing(true);
		// Called directly, onRefresh must reload page one, drop back to 6 items and stop the
		// spinner.
		premium.onRefresh();
		waitFor(() -> premium.json_array.length() == AppServer.PAGE);
		assertEquals(false, premium.swipe_refresh_layout.isRefreshing());
		assertEquals(1, premium.page);
	}

	@Test
	public void failedCallsKeepTheListAndPagingRetriesOnTheUiThread() throws Exception {
		MainActivity main = launch();
		PremiumLayout premium = main.premium_layout;
		String server = main.json_post.domain_url;
		// The task's background part is over when onScroll returns; onPostExecute waits for the looper.
		ShadowPausedAsyncTask.overrideExecutor(work -> {
			Thread thread = new Thread(work);
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		AbsListView.OnScrollListener scroll = shadowOf(premium.list_View).getOnScrollListener();
		scroll.onScrollStateChanged(premium.list_View, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// The shared JSON_POST now points at an unreachable address, so the page 2 call fails.
		main.json_post.domain_url = "http://127.0.0.1:1/eng2/";
		scroll.onScroll(premium.list_View, 0, 3, 3);
		waitFor(() -> !premium.mIsLoadingMore);
		// A failed page still dismisses the loading dialog and leaves page at 1.
		assertFalse(main.json_post.dialog.isShowing());
		assertEquals(1, premium.page);

		main.json_post.domain_url = server;
		scroll.onScroll(premium.list_View, 0, 3, 3);
		// Still 6 right after onScroll although the joined executor has fetched page 2, so the
		// items are merged only in onPostExecute on the UI thread.
		assertEquals(AppServer.PAGE, premium.json_array.length());
		waitFor(() -> premium.json_array.length() == 9);
		assertEquals(2, premium.page);

		main.json_post.domain_url = "http://127.0.0.1:1/eng2/";
		premium.swipe_refresh_layout.setRefreshing(true);
		premium.onRefresh();
		waitFor(() -> !premium.swipe_refresh_layout.isRefreshing());
		// A failed refresh stops the spinner but keeps the 9 loaded items.
		assertEquals(9, premium.json_array.length());
	}

	@Test
	public void tapShowsOverlayUnlessPurchasedThenDetailRefreshesRow() throws Exception {
		MainActivity main = launch();
		View row = main.premium_layout.list_View.getChildAt(0);
		row.findViewById(R.id.item_01).performClick();
		assertEquals(View.VISIBLE, main.ad_block_layout.getVisibility());
		assertEquals(View.GONE, main.detail_layout.getVisibility());
		main.ad_block_layout.performClick();
		assertEquals(View.GONE, main.ad_block_layout.getVisibility());

		// With the purchase flag set, the next tap fetches the detail instead of raising the
		// overlay.
		app.getSharedPreferences("InApp", 0).edit().putBoolean("InApp", true).commit();
		// Item 8 of the data is the first row's item; its count changes on the server only, and
		// finally restores 73 for other tests.
		AppServer.items.getJSONObject(8).put("like_count", "74");
		try {
			row.findViewById(R.id.item_01).performClick();
			waitFor(() -> main.detail_layout.getVisibility() == View.VISIBLE);
		} finally {
			AppServer.items.getJSONObject(8).put("like_count", "73");
		}
		assertEquals(View.GONE, main.ad_block_layout.getVisibility());
		assertEquals("Actions speak louder than words.", main.detail_title.getText().toString());
		assertEquals("말보다 행동이 중요하다.", main.detail_text.getText().toString());
		// The row shows 74 although the list never reloaded, so the value came through
		// ItemRefresh.
		assertEquals("74", text(main.premium_layout.list_View.getChildAt(0), R.id.like_count_1));
		main.onBackPressed();
		assertEquals(View.GONE, main.detail_layout.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void customTextViewShrinksToMinimumAndGrowsBack() {
		CustomTextView view = new CustomTextView(app);
		view.setLayoutParams(new ViewGroup.LayoutParams(150, ViewGroup.LayoutParams.WRAP_CONTENT));
		float max = view.getTextSize();
		view.setText("Don't count your chickens before they hatch.");
		// A height spec of 0 is UNSPECIFIED, so only the 150px width limits the text.
		view.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY), 0);
		assertTrue(view.getTextSize() < max);
		assertTrue(view.getPaint().measureText(view.getText().toString()) <= 150);

		// At 20px wide no size fits, so the size stops at the 10px floor.
		view.setMinTextSize(10);
		view.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY), 0);
		assertEquals(10, view.getTextSize(), 0);

		view.setText("Hi");
		// Short text at 150px must bring back the original size rather than stay shrunk.
		view.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY), 0);
		assertEquals(max, view.getTextSize(), 0);
	}
}
