/*
 * Renders category labels as a single-choice selector. Tapping a label records it as selected,
 * redraws every label so only matching text gets the pill background, and then reports the choice
 * to the listener.
 */
package com.example.caiyi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.adapter.holder.CategoryViewHolder;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    public interface OnCategoryClick {
        void onClick(String category);
    }

    private final List<String> data;
    private final OnCategoryClick listener;
    /**
     * Starts as "全部", so a label with that text is highlighted before any tap; if the list lacks
     * it, nothing is highlighted.
     */
    private String selected = "全部";

    public CategoryAdapter(List<String> data, OnCategoryClick listener) {
        this.data = data;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        String item = data.get(position);
        holder.title.setText(item);
        // Passing 0 removes any pill left on a recycled view; duplicate labels equal to the
        // selection are all highlighted.
        holder.title.setBackgroundResource(item.equals(selected)
                ? R.drawable.bg_pill_primary : 0);
        holder.title.setOnClickListener(v -> {
            selected = item;
            // A full refresh is needed because the previously selected label may be anywhere in
            // the list and must lose its highlight.
            notifyDataSetChanged();
            listener.onClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
