/*
 * Renders live-room chat lines as colored styled text. Gift messages use their own layout and all
 * other messages use the text layout. One of three builders then turns the message's fields into a
 * SpannableStringBuilder whose runs are colored by append. Null strings are replaced with empty
 * text, so a partly filled message still renders.
 */
package com.example.caiyi.ui.live;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;

import java.util.List;

public class LiveChatAdapter extends RecyclerView.Adapter<LiveChatAdapter.ChatHolder> {
    private static final int BLUE = Color.parseColor("#52B8FF");
    private static final int WHITE = Color.parseColor("#FFFFFFFF");
    private static final int PINK = Color.parseColor("#FF4FA3");
    private static final int SYSTEM = Color.parseColor("#37C5FF");

    private final List<LiveChatMessage> messages;

    public LiveChatAdapter(List<LiveChatMessage> messages) {
        this.messages = messages;
    }

    /**
     * Only two view types exist: system messages and any other non-gift messages share the
     * chat-text layout and differ only in how their text is built.
     */
    @Override
    public int getItemViewType(int position) {
        return messages.get(position).type == LiveChatMessage.TYPE_GIFT
                ? LiveChatMessage.TYPE_GIFT
                : LiveChatMessage.TYPE_CHAT;
    }

    @NonNull
    @Override
    public ChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == LiveChatMessage.TYPE_GIFT
                ? R.layout.item_live_chat_gift
                : R.layout.item_live_chat_text;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ChatHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatHolder holder, int position) {
        LiveChatMessage message = messages.get(position);
        // The level badge shows as, for example, "★ 5" for level 5 and is hidden for level zero or
        // below.
        holder.level.setText(message.level > 0 ? "★ " + message.level : "");
        holder.level.setVisibility(message.level > 0 ? View.VISIBLE : View.GONE);
        if (message.type == LiveChatMessage.TYPE_GIFT) {
            holder.content.setText(giftText(message));
        } else if (message.type == LiveChatMessage.TYPE_SYSTEM) {
            holder.content.setText(systemText(message));
        } else {
            holder.content.setText(chatText(message));
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    private CharSequence chatText(LiveChatMessage message) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        append(builder, safe(message.userName), BLUE);
        // A reply target is added only when it is non-empty, so a null replyTo never reaches
        // append; with user A, reply target B and content hi, the line reads "A 回复 B： hi".
        if (!TextUtils.isEmpty(message.replyTo)) {
            append(builder, " 回复 ", WHITE);
            append(builder, message.replyTo, BLUE);
        }
        append(builder, "： ", WHITE);
        append(builder, safe(message.content), WHITE);
        return builder;
    }

    private CharSequence systemText(LiveChatMessage message) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        append(builder, safe(message.userName), SYSTEM);
        append(builder, "： ", SYSTEM);
        append(builder, safe(message.content), SYSTEM);
        return builder;
    }

    private CharSequence giftText(LiveChatMessage message) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        append(builder, safe(message.userName), BLUE);
        append(builder, " 送出 ", WHITE);
        append(builder, safe(message.giftName), PINK);
        append(builder, " " + safe(message.giftIcon) + " ", WHITE);
        // The count is clamped to at least one, so a count of 0 or below shows x1 while a count of
        // 3 shows x3.
        append(builder, "x" + Math.max(1, message.giftCount), PINK);
        return builder;
    }

    /**
     * Colors exactly the text just appended by spanning from the old length to the new one; the
     * exclusive flags keep text appended later from inheriting this color.
     */
    private void append(SpannableStringBuilder builder, String text, int color) {
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * The same holder serves both layouts, so each layout must provide tv_level and tv_content.
     */
    static class ChatHolder extends RecyclerView.ViewHolder {
        final TextView level;
        final TextView content;

        ChatHolder(@NonNull View itemView) {
            super(itemView);
            level = itemView.findViewById(R.id.tv_level);
            content = itemView.findViewById(R.id.tv_content);
        }
    }
}
