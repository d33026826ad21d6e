/*
 * Binds a list of anime entries to cards showing the title, the item's latest text and a rounded
 * cover, and opens the detail screen when a card is tapped.
 */
package com.example.caiyi.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.adapter.holder.AnimeViewHolder;
import com.example.caiyi.model.AnimeItem;
import com.example.caiyi.ui.anime.AnimeDetailActivity;
import com.example.caiyi.utils.ImageLoader;

import java.util.List;

public class AnimeAdapter extends RecyclerView.Adapter<AnimeViewHolder> {

    /**
     * The caller's list is held by reference, not copied, so any change to it needs a matching
     * notify call on this adapter.
     */
    private final List<AnimeItem> data;

    public AnimeAdapter(List<AnimeItem> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_anime, parent, false);
        return new AnimeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AnimeViewHolder holder, int position) {
        // The position comes from RecyclerView and is always below getItemCount.
        AnimeItem item = data.get(position);
        holder.title.setText(item.title);
        holder.subtitle.setText(item.latest);
        ImageLoader.rounded(holder.itemView, item.cover, holder.cover);
        // The listener is set again on every bind so a recycled card opens the item it now shows;
        // id, title and cover travel as intent extras.
        holder.itemView.setOnClickListener(v -> v.getContext().startActivity(
                new Intent(v.getContext(), AnimeDetailActivity.class)
                        .putExtra("anime_id", item.id)
                        .putExtra("title", item.title)
                        .putExtra("cover", item.cover)));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
