/*
 * Holds the cover image, title and subtitle views of one RecyclerView row, each looked up once
 * when the holder is created, so binding a recycled row needs no further searches.
 */
package com.example.caiyi.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;

public class AnimeViewHolder extends RecyclerView.ViewHolder {

    public final ImageView cover;
    public final TextView title;
    public final TextView subtitle;

    public AnimeViewHolder(View itemView) {
        super(itemView);
        cover = itemView.findViewById(R.id.cover);
        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);
    }
}
