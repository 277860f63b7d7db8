/*
 * Checks the personal centre pages after a login: hot topics with pull-to-load-more, gift claiming
 * and its dialog, the empty gift view, and the strategy tabs with paging driven by scrolling and
 * with avatar loading. page logs in, opens AccountActivity, switches to a tab and waits until the
 * server has seen that tab's first request. current takes the last child of the centre container
 * as the page on top. Later checks also read ImageLoader's static cache and look at the worker
 * threads left behind after downloads.
 */
package cn.draritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.draritro.sdk.api.ImageLoader;
import cn.draritro.sdk.pull.listview.XCPullToLoadMoreListView;
import cn.draritro.sdk.ui.GiftDialog;
import cn.draritro.sdk.util.ResourceUtil;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PagesTest extends SdkTestBase {

	/** The personal centre on the tab with this button, once its first page has loaded. */
	private AccountActivity page(String tab, String ct) {
		android.app.Activity game = login("player01", "abc123");
		later();
		SdkCenterManger.getInstance().showPersonView(game);
		AccountActivity centre = launched(AccountActivity.class);
		click(centre, tab);
		waitFor("first page", () -> !server.requests(ct, null).isEmpty());
		return centre;
	}

	private View current(AccountActivity centre) {
		// The most recently added child of kkk_center_view is treated as the visible page.
		return ((ViewGroup) view(centre, "kkk_center_view")).getChildAt(((ViewGroup) view(centre, "kkk_center_view")).getChildCount() - 1);
	}

	private static View child(View root, String id) {
		return root.findViewById(ResourceUtil.getResourceId(root.getContext(), "id", id));
	}

	/**
	 * A depth-first search. A TextView with the exact text counts only if it is itself VISIBLE;
	 * its parents' visibility is not checked.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
			return view.getVisibility() == View.VISIBLE;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends down, move and up at x 50 over 200 ms. Dragging from y 10 to 400 moves the finger 390
	 * px downward.
	 */
	private static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	@Test
	public void hotTopicsShowRowsAndGroupsLoadMoreWhenPulledAndOpenTheirPages() throws Exception {
		AccountActivity centre = page("kkk_btn_hot", "tweet");
		XCPullToLoadMoreListView pull = (XCPullToLoadMoreListView) child(current(centre), "kkk_list");
		ListView list = pull.getListView();
		// The first page has three rows. Row 1 is a group whose container holds four sub-items.
		waitFor("rows", () -> list.getAdapter().getCount() == 3);
		View group = list.getAdapter().getView(1, null, list);
		ViewGroup subs = (ViewGroup) child(group, "kkk_ll_container");
		assertEquals(4, subs.getChildCount());

		// Tapping a sub-item opens that sub-item's own page, and tapping row 0's content opens row
		// 0's page.
		subs.getChildAt(1).findViewById(ResourceUtil.getResourceId(centre, "id", "kkk_ll_sub")).performClick();
		assertEquals("https://files.example/site/t2a.html", launched(WebviewPageActivity.class).getIntent().getStringExtra("webview_url"));
		child(list.getAdapter().getView(0, null, list), "kkk_ll_content").performClick();
		assertEquals("https://files.example/site/t1.html", launched(WebviewPageActivity.class).getIntent().getStringExtra("webview_url"));

		// The first pull asks for page 2 and the row count grows from 3 to 5.
		drag(pull, 10, 400);
		waitFor("second page", () -> list.getAdapter().getCount() == 5);
		assertEquals(2, server.requests("tweet", null).get(1).getInt("page"));
		assertEquals("周年庆预告", text(list.getAdapter().getView(0, null, list), "kkk_tv_title"));
		drag(pull, 10, 400);
		// The third request brings nothing new, which shows the last-page toast.
		waitFor("last page", () -> "已经是最后一页了".equals(ShadowToast.getTextOfLatestToast()));
		drag(pull, 10, 400);
		// A further pull still asks again. The fourth request repeats page 3, because the empty
		// page did not move the page number on.
		waitFor("asked again", () -> server.requests("tweet", null).size() == 4);
		assertEquals(3, server.requests("tweet", null).get(3).getInt("page"));
	}

	private void claim(AccountActivity centre, String giftName) {
		// Community gifts sit in their own container, and all other gifts are in the game gift
		// list.
		ViewGroup gifts = (ViewGroup) child(current(centre), giftName.equals("社区礼包") ? "kkk_ll_other_gift_content" : "kkk_ll_game_gift");
		for (int i = 0; i < gifts.getChildCount(); i++) {
			if (giftName.equals(text(gifts.getChildAt(i), "kkk_gift_name"))) {
				gifts.getChildAt(i).performClick();
				waitFor("idle", () -> true);
				click(centre, "kkk_btn_get_gift");
				return;
			}
		}
		// No row with that gift name fails the test.
		throw new AssertionError("no gift " + giftName);
	}

	private GiftDialog giftDialog() {
		waitFor("gift dialog", () -> shownDialog() instanceof GiftDialog);
		return (GiftDialog) shownDialog();
	}

	@Test
	public void claimingAGiftShowsAndCopiesItsCodeAndAgainTheSameCode() throws Exception {
		AccountActivity centre = page("kkk_btn_libao", "package");
		waitFor("gifts", () -> child(current(centre), "kkk_ll_game_gift") != null);
		claim(centre, "新手礼包");
		// After the claim, the row shows a remaining count of 3.
		assertEquals("剩余数量：3", text(current(centre), "kkk_gift_number"));
		GiftDialog dialog = giftDialog();
		assertEquals("NEW-0001", dialog.giftCodeView.getText().toString());
		dialog.findViewById(ResourceUtil.getResourceId(centre, "id", "copy_code")).performClick();
		assertEquals("NEW-0001", ((ClipboardManager) centre.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// Copying the code also closes the dialog.
		assertFalse(dialog.isShowing());

		click(centre, "kkk_btn_get_gift");
		// Claiming again sends a second receive request. It returns the same code under the
		// already-claimed title.
		waitFor("second claim", () -> server.requests("package", "receive").size() == 2 && giftDialog().isShowing());
		assertEquals("NEW-0001", giftDialog().giftCodeView.getText().toString());
		assertEquals("您已经领取过该礼包", giftDialog().title.getText().toString());
	}

	@Test
	public void claimingWhenNoCodeIsLeftSaysSo() throws Exception {
		AccountActivity centre = page("kkk_btn_libao", "package");
		waitFor("gifts", () -> child(current(centre), "kkk_ll_game_gift") != null);
		// another player takes the last code after the list was loaded
		server.packages().getJSONArray("game").getJSONObject(1).put("codes", new JSONArray());
		claim(centre, "限量礼包");
		assertEquals("礼包领取失败", giftDialog().title.getText().toString());
		assertEquals("", giftDialog().giftCodeView.getText().toString());
		giftDialog().findViewById(ResourceUtil.getResourceId(centre, "id", "copy_code")).performClick();

		// a good claim after the failed one shows its own words, and the failed one then copies nothing
		click(centre, "kkk_back");
		claim(centre, "新手礼包");
		GiftDialog good = giftDialog();
		assertEquals("领取成功", good.title.getText().toString());
		assertEquals("以下是您的礼包码", good.content.getText().toString());
		TextView copy = (TextView) good.findViewById(ResourceUtil.getResourceId(centre, "id", "copy_code"));
		assertEquals("复制礼包码", copy.getText().toString());
		// The copy button belongs to the good claim's dialog. After the failed claim that same
		// view shows the other label, so the dialog is reused. Pressing it then leaves the earlier
		// code on the clipboard.
		copy.performClick();
		click(centre, "kkk_back");
		claim(centre, "限量礼包");
		giftDialog();
		assertEquals("我知道了", copy.getText().toString());
		copy.performClick();
		assertEquals("NEW-0001", ((ClipboardManager) centre.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void aGiftWithATutorialOpensIt() throws Exception {
		AccountActivity centre = page("kkk_btn_libao", "package");
		waitFor("gifts", () -> child(current(centre), "kkk_ll_other_gift_content") != null);
		claim(centre, "社区礼包");
		assertEquals("https://files.example/site/community.html", launched(WebviewPageActivity.class).getIntent().getStringExtra("webview_url"));
		// A gift with a tutorial opens its page and sends no receive request.
		assertTrue(server.requests("package", "receive").isEmpty());
	}

	@Test
	public void noGiftsShowsTheEmptyView() throws Exception {
		// Both gift lists are empty, so the empty text is shown and there is no game gift
		// container.
		server.packages().put("game", new JSONArray()).put("other", new JSONArray());
		AccountActivity centre = page("kkk_btn_libao", "package");
		waitFor("empty view", () -> shows(current(centre), "暂无礼包"));
		assertEquals(null, child(current(centre), "kkk_ll_game_gift"));
	}

	@Test
	public void strategyTabsLoadTheirPagesMoreAtTheEndAndOpenRows() throws Exception {
		AccountActivity centre = page("kkk_btn_gonglue", "gonglue");
		// Three gonglue requests arrive, one for each tab's first page.
		waitFor("three tabs", () -> server.requests("gonglue", null).size() == 3);
		ListView first = (ListView) child(current(centre), "kkk_gonelue_listview");
		waitFor("first page", () -> first.getAdapter().getCount() == 3);
		assertEquals("精华攻略1", ((cn.draritro.sdk.entry.GongLueEntry) first.getAdapter().getItem(0)).title);

		click(centre, "kkk_tv_xinshou");
		// Pressing the novice tab moves the ViewPager to item 1.
		assertEquals(1, ((android.support.v4.view.ViewPager) child(current(centre), "kkk_viewpager")).getCurrentItem());

		// The list's scroll listener is read through reflection so scroll states can be fed to it
		// directly. A 480 by 2000 layout gives the rows real positions, so the last row counts as
		// visible.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(first, "mOnScrollListener");
		first.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		first.layout(0, 0, 480, 2000);
		// a flick at the end loads once, when the list comes to rest
		scroll.onScrollStateChanged(first, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScrollStateChanged(first, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// The sequence touch, fling, idle loads once. It gives a fourth request, for page 2, and
		// one added row.
		scroll.onScrollStateChanged(first, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("next page", () -> first.getAdapter().getCount() == 4);
		assertEquals(4, server.requests("gonglue", null).size());
		assertEquals(2, server.requests("gonglue", null).get(3).getInt("page"));

		// Position 3 is the row that page 2 just added, and tapping it opens its page.
		first.performItemClick(null, 3, 3);
		assertEquals("https://files.example/site/g14.html", launched(WebviewPageActivity.class).getIntent().getStringExtra("webview_url"));
		View row = first.getAdapter().getView(0, null, first);
		ImageView avatar = (ImageView) child(row, "kkk_user_avart");
		// Waits until the image host has been asked and the avatar shows a bitmap.
		waitFor("avatar", () -> server.requestsTo("files.example") > 0 && avatar.getDrawable() instanceof BitmapDrawable);

		// the row is reused for the second entry and at once for the first again: the second
		// entry's picture, downloaded anew and arriving later, is not put in it
		Map<String, Bitmap> cache = ReflectionHelpers.getStaticField(ImageLoader.class, "cache");
		cache.remove("https://files.example/img/a2.png");
		first.getAdapter().getView(1, row, first);
		first.getAdapter().getView(0, row, first);
		long until = System.currentTimeMillis() + 500;
		waitFor("second picture", () -> cache.get("https://files.example/img/a2.png") != null && System.currentTimeMillis() > until);
		// The avatar still holds the first entry's cached bitmap, 500 ms after the second picture
		// was cached.
		assertSame(cache.get("https://files.example/img/a1.png"), ((BitmapDrawable) avatar.getDrawable()).getBitmap());

		// no download or server check keeps a pool thread waiting after its work
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			assertFalse(thread.getKey().getName(), thread.getKey().getName().startsWith("pool-")
					&& Arrays.toString(thread.getValue()).contains("android.os.Looper.loop"));
		}

		// a picture whose download failed (a body that is no image) is fetched again by the next call
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		int tries = server.requestsTo("/sdk/wh.json");
		ImageView picture = new ImageView(centre);
		// display is called on every poll until at least two more requests reach that path. This
		// shows that a failed picture is not cached.
		waitFor("fetched again", () -> {
			ImageLoader.display(centre, "https://files.example/sdk/wh.json", picture);
			return server.requestsTo("/sdk/wh.json") >= tries + 2;
		});
	}
}
