/*
 * Binds recharge packages into grid cells, highlighting at most one selected position and
 * forwarding taps to a listener. The adapter never changes the selection on its own when tapped.
 * The owner decides and calls setSelectedPosition, which redraws only the old and new cells.
 * Custom entries show a prompt label until the owner writes a coin count and price into the item.
 */
package com.example.caiyi.ui.recharge;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;

import java.util.List;

public class RechargeAmountAdapter extends RecyclerView.Adapter<RechargeAmountAdapter.AmountViewHolder> {

    /**
     * Receives the position read at click time, which can be RecyclerView.NO_POSITION if the cell
     * is no longer bound, so callers must check it.
     */
    public interface OnAmountClickListener {
        void onAmountClick(int position, RechargeItem item);
    }

    /**
     * Holds the caller's list by reference, so the caller mutates it and must send the matching
     * notify calls itself.
     */
    private final List<RechargeItem> data;
    private final OnAmountClickListener listener;

    /**
     * -1 means no cell is highlighted; otherwise an index into data.
     */
    private int selectedPosition = -1;

    public RechargeAmountAdapter(List<RechargeItem> data, OnAmountClickListener listener) {
        this.data = data;
        this.listener = listener;
    }

    /**
     * Rebinds just the two affected rows. For example, moving from 0 to 2 notifies rows 0 and 2,
     * and passing -1 only clears the old highlight.
     */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;

        if (old != -1) notifyItemChanged(old);
        if (position != -1) notifyItemChanged(position);
    }

    @NonNull
    @Override
    public AmountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recharge_amount_dark, parent, false);
        return new AmountViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AmountViewHolder h, int position) {
        RechargeItem item = data.get(position);

        boolean selected = position == selectedPosition;
        h.itemView.setBackgroundResource(selected
                ? R.drawable.bg_recharge_item_selected
                : R.drawable.bg_recharge_item_normal);

        h.check.setVisibility(selected ? View.VISIBLE : View.GONE);
        h.firstGift.setVisibility(item.firstGift ? View.VISIBLE : View.GONE);

        // A custom item with coin 0 shows the "custom" label and hides the price. After a custom
        // amount of 6 is entered, it shows 600 and "¥ 6", still without the coin icon.
        if (item.custom) {
            h.coinIcon.setVisibility(View.GONE);
            h.coin.setText(item.coin > 0 ? String.valueOf(item.coin) : "自定义");
            h.price.setText(item.price > 0 ? "¥ " + item.price : "");
            h.price.setVisibility(item.price > 0 ? View.VISIBLE : View.GONE);
        } else {
            h.coinIcon.setVisibility(View.VISIBLE);
            h.coin.setText(String.valueOf(item.coin));
            h.price.setText("¥ " + item.price);
            h.price.setVisibility(View.VISIBLE);
        }

        // The position is looked up when tapped rather than captured at bind time, so it stays
        // correct after rows shift.
        h.itemView.setOnClickListener(
                v -> listener.onAmountClick(h.getBindingAdapterPosition(), item)
        );
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class AmountViewHolder extends RecyclerView.ViewHolder {
        final TextView firstGift;
        final ImageView check;
        final ImageView coinIcon;
        final TextView coin;
        final TextView price;

        AmountViewHolder(@NonNull View v) {
            super(v);
            firstGift = v.findViewById(R.id.first_gift);
            check = v.findViewById(R.id.iv_selected);
            coinIcon = v.findViewById(R.id.iv_coin);
            coin = v.findViewById(R.id.tv_coin);
            price = v.findViewById(R.id.tv_price);
        }
    }
}
