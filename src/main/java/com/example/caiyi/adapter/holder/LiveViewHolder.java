/*
 * Caches the child views of one live-room list row, so an adapter can bind the row without
 * repeated lookups. The constructor resolves each view once by resource id.
 */
package com.example.caiyi.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;

public class LiveViewHolder extends RecyclerView.ViewHolder {

    public final ImageView cover;
    public final TextView online;
    public final TextView tag;
    public final TextView title;
    public final TextView anchor;

    /**
     * findViewById returns null for an id missing from this view's hierarchy, so the given view
     * must come from a layout that has all five ids.
     */
    public LiveViewHolder(View itemView) {
        super(itemView);
        cover = itemView.findViewById(R.id.cover);
        online = itemView.findViewById(R.id.online);
        tag = itemView.findViewById(R.id.tag);
        title = itemView.findViewById(R.id.title);
        anchor = itemView.findViewById(R.id.anchor);
    }
}
