/*
 * Shows notices in a RecyclerView, one item_message row per MessageItem. submitList copies the
 * given items into the adapter's own list and redraws every row. Binding loads the avatar as a
 * circle and builds one line of text from the notice type.
 */
package com.example.caiyi.ui.message;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds notice rows: avatar, nickname, what happened and the date. Rows are not clickable.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    /**
     * Owned by the adapter; the caller's list is copied in, so later changes to it do not show
     * until the next submitList.
     */
    private final List<MessageItem> data = new ArrayList<>();

    /**
     * Copies the items in; null clears the list.
     */
    public void submitList(List<MessageItem> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        // A full redraw, with no per-item diffing.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        MessageItem item = data.get(position);
        ImageLoader.circle(holder.itemView, item.fromAvatarUrl, holder.avatar);
        holder.nickname.setText(item.fromNickname);
        holder.text.setText(describe(item));
        holder.date.setText(item.date);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Example: a like on "Cat" gives 赞了你的作品《Cat》, and a comment adds "：" and the comment text. Any
     * other type shows the content as it is.
     */
    private String describe(MessageItem item) {
        switch (item.type) {
            case "follow":
                return "关注了你";
            case "like":
                return "赞了你的作品《" + item.videoTitle + "》";
            case "comment":
                return "评论了你的作品《" + item.videoTitle + "》：" + item.content;
            default:
                return item.content;
        }
    }

    /**
     * Row views, found once per holder.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView nickname;
        final TextView text;
        final TextView date;

        MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_message_avatar);
            nickname = itemView.findViewById(R.id.tv_message_name);
            text = itemView.findViewById(R.id.tv_message_text);
            date = itemView.findViewById(R.id.tv_message_date);
        }
    }
}
