/*
 * Binds live-room entries to cards showing the title, anchor name, tag, formatted online count and
 * a rounded cover. Tapping a card launches the live room screen and passes the room id, anchor id,
 * follow state and background image URL as intent extras.
 */
package com.example.caiyi.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.adapter.holder.LiveViewHolder;
import com.example.caiyi.model.LiveItem;
import com.example.caiyi.ui.live.LiveRoomActivity;
import com.example.caiyi.utils.ImageLoader;

import java.util.List;

public class LiveAdapter extends RecyclerView.Adapter<LiveViewHolder> {

    /**
     * Held by reference, not copied, so changes made by the caller need a notify call on this
     * adapter.
     */
    private final List<LiveItem> data;

    public LiveAdapter(List<LiveItem> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public LiveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_live, parent, false);
        return new LiveViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LiveViewHolder holder, int position) {
        LiveItem item = data.get(position);
        holder.title.setText(item.title);
        holder.anchor.setText(item.anchorName);
        holder.tag.setText(item.tag);
        holder.online.setText(formatOnline(item.onlineCount));
        ImageLoader.rounded(holder.itemView, item.cover, holder.cover);
        // The listener is rebuilt on every bind so a recycled card opens the room it currently
        // shows.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), LiveRoomActivity.class);
            intent.putExtra("roomId", item.roomId);
            intent.putExtra("anchorId", item.anchorId);
            intent.putExtra("anchorFollowed", item.followed);
            intent.putExtra("backgroundImageUrl", item.backgroundImageUrl);
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Values of 10000 and above are shown in units of ten thousand with one decimal and a w
     * suffix, so 12345 becomes 1.2w and 10000 becomes 1.0w; smaller values, negatives included,
     * print as plain integers. The decimal separator follows the default locale.
     */
    public static String formatOnline(int value) {
        if (value >= 10000) {
            return String.format("%.1fw", value / 10000f);
        }
        return String.valueOf(value);
    }
}
