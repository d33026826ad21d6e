/*
 * Robolectric tests of the live room screen, driven through the UI and checked against the
 * in-memory backend Store. The live tab is opened with openLiveTab, a room row is clicked, and
 * each test waits for the room's data to arrive before it asserts on views. The first test logs in
 * and covers chat, emoji, gifts and follow. The second starts as a guest, and the third deletes a
 * room after the list has loaded. Store contents are read through last() and changed under
 * synchronized(store).
 */
package com.example.caiyi.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.live.LiveRoomActivity;
import com.example.caiyi.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Store;

public class LiveRoomTest extends AppTestBase {

    @Test
    public void watchChatGiftAndFollowInARoom() {
        // login returns the Store.User for the mobile, and its id is what every sent message and
        // the follow relation are checked against.
        Store.User me = login("13800000002");
        // User 10003 is the anchor whose fans and followings are checked at the end, so the first
        // hot row must be that user's room.
        Store.User anchor = store.users.get(10003L);
        MainActivity home = openLiveTab();
        RecyclerView hot = home.findViewById(R.id.live_hot_list);
        RecyclerView more = home.findViewById(R.id.live_recommend_list);
        // The counts and row texts come from the seeded store; hot row 0 is room 201, which
        // assertMessage requires of every message.
        assertEquals(4, hot.getAdapter().getItemCount());
        assertEquals(2, more.getAdapter().getItemCount());
        assertEquals("今晚唱到十二点", text(rowOf(hot, 0), R.id.title));
        assertEquals("1.3w", text(rowOf(hot, 0), R.id.online));
        assertEquals("星星的点歌台", text(rowOf(hot, 1), R.id.title));
        assertEquals("美食探店直播", text(rowOf(more, 0), R.id.title));

        rowOf(hot, 0).performClick();
        LiveRoomActivity room = next(LiveRoomActivity.class);
        RecyclerView chat = room.findViewById(R.id.live_chat_list);
        // Room details and chat history load asynchronously, so the wait needs both the anchor
        // name and all 4 history rows before rows 1 and 3 are read.
        waitUntil("room", () -> "主播小鹿".equals(text(room, R.id.tv_anchor_name)) && chat.getAdapter().getItemCount() == 4);
        assertEquals("1.3w 在线", text(room, R.id.tv_online_count));
        assertEquals("阿木： 主播好呀~", text(rowOf(chat, 1), R.id.tv_content));
        assertEquals("阿木 送出 玫瑰 🌹 x3", text(rowOf(chat, 3), R.id.tv_content));
        ImageView background = room.findViewById(R.id.iv_live_bg);
        // The background image arrives separately from the room data, so it gets its own wait.
        waitUntil("background", () -> background.getDrawable() != null);

        EditText input = room.findViewById(R.id.et_live_input);
        // An empty send is refused locally with an immediate toast, which is why there is no wait
        // here.
        click(room, R.id.btn_send);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        input.setText("晚上好");
        click(room, R.id.btn_send);
        waitUntil("chat sent", () -> chat.getAdapter().getItemCount() == 5);
        assertEquals("我： 晚上好", text(rowOf(chat, 4), R.id.tv_content));
        // The input is cleared only after a send succeeds; the removed-room test shows it kept
        // after a failure.
        assertEquals("", input.getText().toString());
        // last() reads the store, so this proves the message reached the backend and not just the
        // adapter.
        assertMessage(last(), "chat", me, "晚上好");

        click(room, R.id.btn_emoji);
        RecyclerView emojis = room.findViewById(R.id.emoji_panel);
        assertEquals(View.VISIBLE, emojis.getVisibility());
        // Emoji row 2 puts its character into the input, and it is then sent like typed text as
        // the 6th row.
        rowOf(emojis, 2).performClick();
        assertEquals("😍", input.getText().toString());
        click(room, R.id.btn_send);
        waitUntil("emoji sent", () -> chat.getAdapter().getItemCount() == 6);
        assertMessage(last(), "chat", me, "😍");

        click(room, R.id.btn_gift);
        // Opening the gift panel hides the emoji panel.
        assertEquals(View.GONE, emojis.getVisibility());
        click(room, R.id.btn_send_gift);
        assertEquals("请选择礼物", ShadowToast.getTextOfLatestToast());
        // Gift row 1 is the heart gift with a default count of 1.
        rowOf(room.findViewById(R.id.gift_list), 1).performClick();
        click(room, R.id.btn_send_gift);
        waitUntil("gift sent", () -> chat.getAdapter().getItemCount() == 7);
        assertEquals("我 送出 爱心 ❤️ x1", text(rowOf(chat, 6), R.id.tv_content));
        Store.LiveMessage gift = last();
        // The stored content holds only the gift phrase, while the chat row also shows the emoji
        // and the x1 count.
        assertMessage(gift, "gift", me, "送出 爱心");
        assertEquals("heart", gift.giftId);
        assertEquals(1, gift.giftCount);

        View follow = room.findViewById(R.id.btn_follow);
        assertEquals("+关注", text(room, R.id.btn_follow));
        click(room, R.id.btn_follow);
        // The wait ends when the button is enabled again, which only works if the button is
        // disabled while the request is pending.
        waitUntil("followed", follow::isEnabled);
        assertEquals("已关注", text(room, R.id.btn_follow));
        // Following updates both sides: the anchor's fans and my followings.
        assertTrue(anchor.fans.contains(me.id) && me.followings.contains(anchor.id));
        // A second click undoes the follow and puts back the original label.
        click(room, R.id.btn_follow);
        waitUntil("unfollowed", follow::isEnabled);
        assertEquals("+关注", text(room, R.id.btn_follow));
        assertFalse(anchor.fans.contains(me.id));
    }

    @Test
    public void awayAndEndedRoomsShowTheirStateAndRefuseChat() {
        // No login here, so the room is watched as a guest.
        MainActivity home = openLiveTab();
        RecyclerView more = home.findViewById(R.id.live_recommend_list);
        rowOf(more, 0).performClick();
        LiveRoomActivity away = next(LiveRoomActivity.class);
        waitUntil("away room", () -> "阿木".equals(text(away, R.id.tv_anchor_name)));
        assertEquals(View.VISIBLE, away.findViewById(R.id.tv_live_overlay).getVisibility());
        assertEquals("主播暂时离开", text(away, R.id.tv_live_overlay));
        // A guest's follow click starts LoginActivity instead of following, so the label and user
        // 10002's fans stay unchanged.
        click(away, R.id.btn_follow);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("+关注", text(away, R.id.btn_follow));
        assertTrue(store.users.get(10002L).fans.isEmpty());

        // Logging in after the page is open lets the next room be tried as a signed-in user.
        login("13800000002");
        // Both refused actions must leave the message count unchanged.
        int before = store.liveMessages.size();
        rowOf(more, 1).performClick();
        LiveRoomActivity ended = next(LiveRoomActivity.class);
        waitUntil("ended room", () -> "小彩".equals(text(ended, R.id.tv_anchor_name)));
        assertEquals("直播已结束", text(ended, R.id.tv_live_overlay));
        assertEquals("已下播", text(ended, R.id.tv_live_status));
        ((EditText) ended.findViewById(R.id.et_live_input)).setText("还在吗");
        click(ended, R.id.btn_send);
        // The refusal comes from the backend after a round trip, so the toast has to be awaited,
        // unlike the local checks.
        waitForToast("发送失败，请稍后再试");
        click(ended, R.id.btn_gift);
        rowOf(ended.findViewById(R.id.gift_list), 0).performClick();
        click(ended, R.id.btn_send_gift);
        waitForToast("送礼失败，请稍后再试");
        assertEquals(before, store.liveMessages.size());
    }

    @Test
    public void aRoomThatIsGoneShowsNothingInventedAndRefusesChat() {
        login("13800000002");
        MainActivity home = openLiveTab();
        // Room 201 is removed after the hot list has loaded, so the row still exists but the room
        // behind it is gone.
        synchronized (store) {
            store.liveRooms.remove(201L);
        }
        rowOf(home.findViewById(R.id.live_hot_list), 0).performClick();
        LiveRoomActivity room = next(LiveRoomActivity.class);
        // There is no positive condition to wait for, so pending replies are drained before the
        // empty state is checked.
        idleForReplies();
        RecyclerView chat = room.findViewById(R.id.live_chat_list);
        // Nothing is filled in from the list row; name, online count and chat all stay empty.
        assertEquals("", text(room, R.id.tv_anchor_name));
        assertEquals("", text(room, R.id.tv_online_count));
        assertEquals(0, chat.getAdapter().getItemCount());
        EditText input = room.findViewById(R.id.et_live_input);
        input.setText("晚上好");
        click(room, R.id.btn_send);
        waitForToast("发送失败，请稍后再试");
        assertEquals(0, chat.getAdapter().getItemCount());
        // After the failed send the typed text stays in the input.
        assertEquals("晚上好", input.getText().toString());
    }

    /**
     * The main looper is idled for one second and then the test waits until the hot list has an
     * adapter, since it has none before the rooms arrive.
     */
    private MainActivity openLiveTab() {
        MainActivity home = launch(MainActivity.class);
        click(home, R.id.tab_live);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("rooms", () -> {
            RecyclerView hot = home.findViewById(R.id.live_hot_list);
            return hot != null && hot.getAdapter() != null;
        });
        return home;
    }

    /**
     * Returns the newest stored message; with an empty list the index is -1 and get throws.
     */
    private Store.LiveMessage last() {
        synchronized (store) {
            return store.liveMessages.get(store.liveMessages.size() - 1);
        }
    }

    /**
     * The room id is fixed to 201 because every message test here runs in that room.
     */
    private static void assertMessage(Store.LiveMessage m, String type, Store.User from, String content) {
        assertEquals(201, m.roomId);
        assertEquals(type, m.type);
        assertEquals(from.id, m.userId);
        assertEquals(content, m.content);
    }
}
