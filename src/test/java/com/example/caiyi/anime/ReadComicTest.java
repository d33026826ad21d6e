/*
 * Reads comics through the anime tab, the detail page and the reader, paying for a locked chapter
 * with coins bought through a recharge order. The first test reads chapters 1 and 2 for free,
 * fails to unlock chapter 3 with a zero balance, tops up to 60 coins and then unlocks it for 30;
 * the second opens an already unlocked last chapter directly. Reaching the end of a page is
 * simulated by scrolling and dispatching the scroll event by reflection, which brings up the
 * bottom bar whose next button the tests use.
 */
package com.example.caiyi.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.repository.RechargeRepository;
import com.example.caiyi.ui.anime.AnimeDetailActivity;
import com.example.caiyi.ui.anime.ComicReaderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;

import backend.Store;

public class ReadComicTest extends AppTestBase {

    @Test
    public void readFreeChaptersThenUnlockOneWithCoins() throws Exception {
        Store.User me = login("13800000001");
        MainActivity home = launch(MainActivity.class);
        click(home, R.id.tab_anime);
        // A second of looper time lets delayed work on the main thread run before the list is
        // looked up.
        settle();
        waitUntil("comics", () -> {
            RecyclerView list = home.findViewById(R.id.anime_list);
            return list != null && list.getAdapter() != null;
        });
        RecyclerView list = home.findViewById(R.id.anime_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("星河旅人", text(home, R.id.anime_banner));
        assertEquals("更新至第4话", text(rowOf(list, 0), R.id.subtitle));
        assertEquals("猫咪咖啡馆", text(rowOf(list, 1), R.id.title));

        rowOf(list, 0).performClick();
        AnimeDetailActivity detail = next(AnimeDetailActivity.class);
        LinearLayout chapters = detail.findViewById(R.id.chapter_row);
        waitUntil("chapters", () -> chapters.getChildCount() == 4);
        assertEquals("作者: 青柚", text(detail, R.id.anime_author));
        assertEquals("科幻 / 冒险", text(detail, R.id.anime_tags));
        assertEquals("第3话", ((TextView) chapters.getChildAt(2)).getText().toString());

        chapters.getChildAt(0).performClick();
        ComicReaderActivity reader = next(ComicReaderActivity.class);
        waitForPage(reader, "第1话");
        assertEquals("星河旅人", text(reader, R.id.tv_comic_title));
        readToEnd(reader);
        click(reader, R.id.btn_next);
        waitForPage(reader, "第2话");
        readToEnd(reader);
        click(reader, R.id.btn_next);

        // Chapter 3 costs 30 coins; the balance is 0.
        Dialog ask = waitForDialog();
        assertEquals("消耗30金币后即可解锁并继续阅读下一章节", text(ask.getWindow().getDecorView(), R.id.tv_unlock_message));
        ask.findViewById(R.id.btn_confirm_unlock).performClick();
        // With a balance of 0 the unlock fails, the reader stays on chapter 2, no coins move and
        // chapter 9103 stays locked.
        waitForToast("解锁失败");
        assertEquals("第2话", text(reader, R.id.tv_chapter_title));
        // Chapter 2 is still on screen, so its bitmap must not go back to Glide to be recycled.
        Glide.get(app()).clearMemory();
        idle();
        assertFalse(((BitmapDrawable) ((ImageView) reader.findViewById(R.id.comic_image)).getDrawable()).getBitmap().isRecycled());
        assertEquals(0, me.coinBalance);
        assertFalse(store.isUnlocked(me.id, 9103));

        // A recharge of 1 creates an order in the store; paying it takes the balance from 0 to 60,
        // enough for two 30-coin unlocks.
        assertTrue(new RechargeRepository().recharge(1, "alipay", ""));
        pay(store.orders.values().iterator().next());
        assertEquals(60, me.coinBalance);

        click(reader, R.id.btn_back);
        // Opening chapter 3 directly asks again, now worded for the current chapter rather than
        // the next one; confirming leaves 60 − 30 = 30 coins and records the unlock.
        chapters.getChildAt(2).performClick();
        ComicReaderActivity again = next(ComicReaderActivity.class);
        ask = waitForDialog();
        assertEquals("消耗30金币后即可解锁并继续阅读当前章节", text(ask.getWindow().getDecorView(), R.id.tv_unlock_message));
        ask.findViewById(R.id.btn_confirm_unlock).performClick();
        waitForPage(again, "第3话");
        assertEquals(30, me.coinBalance);
        assertTrue(store.isUnlocked(me.id, 9103));
    }

    @Test
    public void anUnlockedChapterOpensWithoutAskingAndTheLastHasNoNext() throws Exception {
        Store.User me = login("13800000001");
        // The unlock set is created on demand and changed while holding the store's monitor, the
        // same lock the tests take before changing shared store data.
        synchronized (store) {
            store.unlocks.computeIfAbsent(me.id, k -> new HashSet<>()).add(9302L);
        }
        // Because chapter 9302 is already unlocked, no dialog appears and no coins are spent, and
        // as the last chapter its next button stays gone after reading to the end.
        Intent intent = new Intent(app(), ComicReaderActivity.class).putExtra(ComicReaderActivity.EXTRA_CHAPTER_ID, "9302");
        ComicReaderActivity reader = launch(ComicReaderActivity.class, intent);
        waitForPage(reader, "第2话");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("少年剑客", text(reader, R.id.tv_comic_title));
        readToEnd(reader);
        assertEquals(View.GONE, reader.findViewById(R.id.btn_next).getVisibility());
        assertEquals(0, me.coinBalance);
    }

    private static void settle() {
        // idleFor runs every main-looper task due within the next second, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void waitForPage(ComicReaderActivity reader, String chapter) {
        ImageView image = reader.findViewById(R.id.comic_image);
        // A page counts as shown only when the title matches, the image has a drawable and the
        // loading view is gone; checking just the title could pass before the image arrives.
        waitUntil(chapter, () -> chapter.equals(text(reader, R.id.tv_chapter_title)) && image.getDrawable() != null
                && reader.findViewById(R.id.loading_view).getVisibility() == View.GONE);
    }

    /**
     * Scrolls the long image to its end, which brings up the bottom bar. The next frame would tell the scroll
     * listeners; Robolectric draws no frames, so the test does that step.
     */
    private static void readToEnd(ComicReaderActivity reader) throws Exception {
        settle();
        NestedScrollView scroll = reader.findViewById(R.id.scroll_view);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // dispatchOnScrollChanged is not public API, so it is fetched with getDeclaredMethod and
        // made accessible before being called on the scroll view's observer.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.bottom_action_layout).getVisibility());
    }

    private static Dialog waitForDialog() {
        // The latest dialog must also be showing, so one that is already dismissed does not count.
        waitUntil("unlock dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
