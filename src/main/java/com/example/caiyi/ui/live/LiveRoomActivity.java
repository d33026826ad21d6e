/*
 * Runs one live room screen from the intent's room id, anchor id, follow flag and background URL.
 * onCreate wires the views and panels, then starts two background loads through UiExecutor: the
 * room details, which rebind the header, status overlay and follow state, and the chat history,
 * which replaces the list shared with LiveChatAdapter. Chat and gifts add a local row only after
 * the server reports success, while following changes at once and is rolled back on failure.
 */
package com.example.caiyi.ui.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.adapter.LiveAdapter;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.model.LiveRoomInfo;
import com.example.caiyi.model.LiveRoomStatus;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.LiveRoomRepository;
import com.example.caiyi.repository.ProfileRepository;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.utils.ImageLoader;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.utils.UserSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Live room: the background image stands in for the stream. Shows the room info, the chat, and
 * lets the user chat, insert emoji, send gifts and follow the anchor.
 */
public class LiveRoomActivity extends BaseActivity {
    /**
     * Four fixed gifts for the gift grid; the tapped one is kept whole and passed to the
     * repository on send.
     */
    private static final List<GiftItem> GIFTS = Arrays.asList(
            new GiftItem("rose", "玫瑰", "🌹", 1),
            new GiftItem("heart", "爱心", "❤️", 5),
            new GiftItem("cake", "蛋糕", "🎂", 10),
            new GiftItem("rocket", "火箭", "🚀", 100));
    /**
     * Twelve emoji in a 6-column grid, so they fill exactly two rows.
     */
    private static final String[] EMOJIS = {"😀", "😂", "😍", "😘", "😎", "😭", "👍", "👏", "🎉", "🌹", "❤️", "🔥"};

    private final LiveRoomRepository repository = new LiveRoomRepository();
    private final ProfileRepository profileRepository = new ProfileRepository();
    /**
     * Owned by this activity and shared by reference with chatAdapter, so each change must be
     * followed by a notify call.
     */
    private final List<LiveChatMessage> messages = new ArrayList<>();

    private String roomId;
    private String anchorId;
    /**
     * Starts from the intent extra and is overwritten by the server's value once the room loads.
     */
    private boolean followed;
    /**
     * Null until the user taps a gift; sendGift refuses to send while it is null.
     */
    private GiftItem selectedGift;

    private ImageView background;
    private TextView followButton;
    private EditText input;
    private RecyclerView chatList;
    private LiveChatAdapter chatAdapter;
    private View emojiPanel;
    private View giftPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_room);
        InsetsUtils.applyTopInset(findViewById(R.id.live_top_bar));
        InsetsUtils.applyBottomInset(findViewById(R.id.live_bottom));

        roomId = getIntent().getStringExtra("roomId");
        anchorId = getIntent().getStringExtra("anchorId");
        followed = getIntent().getBooleanExtra("anchorFollowed", false);
        String backgroundUrl = getIntent().getStringExtra("backgroundImageUrl");

        background = findViewById(R.id.iv_live_bg);
        followButton = findViewById(R.id.btn_follow);
        input = findViewById(R.id.et_live_input);
        chatList = findViewById(R.id.live_chat_list);
        emojiPanel = findViewById(R.id.emoji_panel);
        giftPanel = findViewById(R.id.gift_panel);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        followButton.setOnClickListener(v -> toggleFollow());
        findViewById(R.id.btn_send).setOnClickListener(v -> sendChat());
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendChat();
                return true;
            }
            return false;
        });
        findViewById(R.id.btn_emoji).setOnClickListener(v -> togglePanel(emojiPanel, giftPanel));
        findViewById(R.id.btn_gift).setOnClickListener(v -> togglePanel(giftPanel, emojiPanel));
        findViewById(R.id.btn_send_gift).setOnClickListener(v -> sendGift());
        bindFollowButton();
        // A background from the intent is shown at once, and bindRoom is then told not to replace
        // it.
        if (!TextUtils.isEmpty(backgroundUrl)) ImageLoader.rounded(background, backgroundUrl);

        LinearLayoutManager chatLayout = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom when the list is shorter
        // than the screen.
        chatLayout.setStackFromEnd(true);
        chatList.setLayoutManager(chatLayout);
        chatAdapter = new LiveChatAdapter(messages);
        chatList.setAdapter(chatAdapter);

        List<EmojiItem> emojis = new ArrayList<>();
        for (String value : EMOJIS) emojis.add(new EmojiItem(value));
        // The emoji panel view is itself this RecyclerView.
        RecyclerView emojiList = findViewById(R.id.emoji_panel);
        emojiList.setLayoutManager(new GridLayoutManager(this, 6));
        emojiList.setAdapter(new EmojiAdapter(emojis, emoji ->
                input.getText().insert(Math.max(0, input.getSelectionStart()), emoji.value)));
        RecyclerView giftList = findViewById(R.id.gift_list);
        giftList.setLayoutManager(new GridLayoutManager(this, 4));
        // Tapping a gift only remembers it; sending needs the separate send button.
        giftList.setAdapter(new GiftAdapter(GIFTS, gift -> selectedGift = gift));

        UiExecutor.run(() -> repository.getRoom(roomId), room -> {
            // A null room or a finishing activity leaves the screen unchanged.
            if (room == null || isFinishing()) return;
            bindRoom(room, TextUtils.isEmpty(backgroundUrl));
        });
        UiExecutor.run(() -> repository.getMessages(roomId), result -> {
            if (result == null || isFinishing()) return;
            // The history replaces the whole list, including any message sent before it arrived.
            messages.clear();
            messages.addAll(result);
            chatAdapter.notifyDataSetChanged();
            scrollToLast();
        });
    }

    /**
     * Fills the header from the room reply. The background falls back from backgroundImageUrl to
     * the cover and loads only when the intent had none. The overlay hides only while LIVING,
     * showing the ended text for ENDED and the away text for any other status.
     */
    private void bindRoom(LiveRoomInfo room, boolean loadBackground) {
        if (loadBackground) {
            ImageLoader.rounded(background, TextUtils.isEmpty(room.backgroundImageUrl)
                    ? room.cover : room.backgroundImageUrl);
        }
        ((TextView) findViewById(R.id.tv_anchor_name)).setText(room.anchorName);
        ((TextView) findViewById(R.id.tv_online_count)).setText(
                LiveAdapter.formatOnline(room.onlineCount) + " 在线");
        bindText(findViewById(R.id.tv_live_status), room.statusText);
        bindText(findViewById(R.id.tv_live_notice), room.notice);
        TextView overlay = findViewById(R.id.tv_live_overlay);
        overlay.setVisibility(room.status == LiveRoomStatus.LIVING ? View.GONE : View.VISIBLE);
        overlay.setText(room.status == LiveRoomStatus.ENDED ? "直播已结束" : "主播暂时离开");
        // The server's follow state wins over the intent extra.
        followed = room.followed;
        bindFollowButton();
    }

    /**
     * Empty or null text hides the view, so no blank line takes space.
     */
    private void bindText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void bindFollowButton() {
        followButton.setText(followed ? "已关注" : "+关注");
        followButton.setBackgroundResource(followed
                ? R.drawable.bg_follow_btn_selected
                : R.drawable.bg_follow_btn_outline);
    }

    /**
     * Same optimistic toggle as UserProfileActivity: the new state shows at once and a failed
     * request (or an anchor id that is not a number) restores it.
     */
    private void toggleFollow() {
        // Guests are sent to login and the follow state is left as it is.
        if (!UserSession.isLoggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        boolean target = !followed;
        followed = target;
        bindFollowButton();
        // Disabled until the reply, so a second tap cannot start a competing request.
        followButton.setEnabled(false);
        UiExecutor.run(() -> profileRepository.followUser(Long.parseLong(anchorId), target), success -> {
            followButton.setEnabled(true);
            if (success == null || !success) {
                // Rolls back to the state before the tap; a null result counts as a failure.
                followed = !target;
                bindFollowButton();
                toast("关注失败，请稍后再试");
            }
        });
    }

    private void sendChat() {
        // Trimmed, so input of only whitespace counts as empty.
        String content = input.getText().toString().trim();
        if (content.isEmpty()) {
            toast("请输入内容");
            return;
        }
        // Nothing is shown until the server accepts the message; on failure the typed text stays
        // for another try.
        UiExecutor.run(() -> repository.sendChat(roomId, content), success -> {
            if (success == null || !success) {
                toast("发送失败，请稍后再试");
                return;
            }
            LiveChatMessage message = new LiveChatMessage();
            message.type = LiveChatMessage.TYPE_CHAT;
            message.userName = "我";
            message.content = content;
            addMessage(message);
            input.setText("");
        });
    }

    private void sendGift() {
        // Copied to a local, so the callback records the gift that was sent even if the selection
        // changes meanwhile.
        GiftItem gift = selectedGift;
        if (gift == null) {
            toast("请选择礼物");
            return;
        }
        UiExecutor.run(() -> repository.sendGift(roomId, gift, 1), success -> {
            if (success == null || !success) {
                toast("送礼失败，请稍后再试");
                return;
            }
            LiveChatMessage message = new LiveChatMessage();
            message.type = LiveChatMessage.TYPE_GIFT;
            message.userName = "我";
            message.giftName = gift.name;
            message.giftIcon = gift.emoji;
            message.giftCount = 1;
            addMessage(message);
        });
    }

    private void addMessage(LiveChatMessage message) {
        messages.add(message);
        // Notifies only the new last row instead of redrawing the whole list.
        chatAdapter.notifyItemInserted(messages.size() - 1);
        scrollToLast();
    }

    private void scrollToLast() {
        // Skipped on an empty list, where size minus one would be -1.
        if (!messages.isEmpty()) chatList.scrollToPosition(messages.size() - 1);
    }

    /** Shows one panel (or hides it when already shown) and always hides the other and the keyboard. */
    private void togglePanel(View panel, View other) {
        other.setVisibility(View.GONE);
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
}
