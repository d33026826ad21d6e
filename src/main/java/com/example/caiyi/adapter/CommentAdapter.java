/*
 * Shows comments with nickname, text, time, like count and a circular avatar. The adapter owns its
 * list, which is either replaced as a whole or extended by adding single comments at the top.
 */
package com.example.caiyi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.adapter.holder.CommentViewHolder;
import com.example.caiyi.model.CommentItem;
import com.example.caiyi.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

    /**
     * Only submit and addFirst change this list, so each change is followed by the matching notify
     * call.
     */
    private final List<CommentItem> data = new ArrayList<>();

    /**
     * Copies the items into the owned list, so later edits to the caller's list have no effect
     * here; a null argument throws at addAll.
     */
    public void submit(List<CommentItem> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Inserting at index 0 and notifying only that row lets RecyclerView animate the one new item
     * instead of rebinding every row.
     */
    public void addFirst(CommentItem item) {
        data.add(0, item);
        notifyItemInserted(0);
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        CommentItem item = data.get(position);
        holder.nickname.setText(item.nickname);
        holder.content.setText(item.content);
        holder.time.setText(item.time);
        holder.likeCount.setText(item.likeCount);
        ImageLoader.circle(holder.itemView, item.avatar, holder.avatar);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
