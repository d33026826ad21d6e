/*
 * Holds the single title view of a category row, found once when the holder is built and reused on
 * every bind.
 */
package com.example.caiyi.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    public final TextView title;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
    }
}
