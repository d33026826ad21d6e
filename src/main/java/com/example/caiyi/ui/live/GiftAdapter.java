/*
 * Lists gifts as selectable cells showing an icon, name and price, and keeps at most one cell
 * marked selected. A tap moves the selection, rebinds the old and new cells so their selected
 * state redraws, then passes the tapped gift to the listener.
 */
package com.example.caiyi.ui.live;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;

import java.util.List;

public class GiftAdapter extends RecyclerView.Adapter<GiftAdapter.GiftHolder> {
    public interface OnGiftClickListener {
        void onGiftClick(GiftItem gift);
    }

    private final List<GiftItem> gifts;
    private final OnGiftClickListener listener;
    /**
     * Adapter position of the selected cell, or NO_POSITION before any tap; each bind reads it to
     * set the cell's selected state.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public GiftAdapter(List<GiftItem> gifts, OnGiftClickListener listener) {
        this.gifts = gifts;
        this.listener = listener;
    }

    @NonNull
    @Override
    public GiftHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift, parent, false);
        return new GiftHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GiftHolder holder, int position) {
        GiftItem item = gifts.get(position);
        // A gift with a null or empty emoji is shown with the default gift glyph instead.
        holder.icon.setText(TextUtils.isEmpty(item.emoji) ? "🎁" : item.emoji);
        holder.name.setText(item.name);
        holder.price.setText(String.valueOf(item.price));
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            int previous = selectedPosition;
            // Reads the holder's current position rather than the bind-time one, because the cell
            // may have moved since it was bound; for example, with cell 2 selected, tapping cell 5
            // rebinds 2 and 5.
            selectedPosition = holder.getBindingAdapterPosition();
            if (previous != RecyclerView.NO_POSITION) {
                notifyItemChanged(previous);
            }
            notifyItemChanged(selectedPosition);
            listener.onGiftClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    static class GiftHolder extends RecyclerView.ViewHolder {
        final TextView icon;
        final TextView name;
        final TextView price;

        GiftHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.tv_gift_icon);
            name = itemView.findViewById(R.id.tv_gift_name);
            price = itemView.findViewById(R.id.tv_gift_price);
        }
    }
}
