/*
 * Shows each EmojiItem's text in an inflated item_emoji cell and forwards taps to the listener
 * given at construction. The list is kept by reference and read on every bind and count, so the
 * caller's own list is what gets displayed.
 */
package com.example.caiyi.ui.live;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;

import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiHolder> {
    public interface OnEmojiClickListener {
        void onEmojiClick(EmojiItem emoji);
    }

    private final List<EmojiItem> emojis;
    private final OnEmojiClickListener listener;

    public EmojiAdapter(List<EmojiItem> emojis, OnEmojiClickListener listener) {
        this.emojis = emojis;
        this.listener = listener;
    }

    @NonNull
    @Override
    public EmojiHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emoji, parent, false);
        return new EmojiHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EmojiHolder holder, int position) {
        EmojiItem item = emojis.get(position);
        holder.value.setText(item.value);
        // The click handler captures the item bound at this moment, so a recycled holder gets a
        // new handler for its new item when it is rebound.
        holder.itemView.setOnClickListener(v -> listener.onEmojiClick(item));
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    /**
     * Looks up the text view once per inflated cell, so binds avoid repeated findViewById calls.
     */
    static class EmojiHolder extends RecyclerView.ViewHolder {
        final TextView value;

        EmojiHolder(@NonNull View itemView) {
            super(itemView);
            value = itemView.findViewById(R.id.tv_emoji);
        }
    }
}
