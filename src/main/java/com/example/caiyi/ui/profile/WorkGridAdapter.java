/*
 * Shows a list of WorkItems as grid cells, each with a cover image, a play count and a title. The
 * caller owns and mutates the list and then notifies the adapter. Tapping a cell opens
 * VideoDetailActivity with that item's id, title, cover, video URL and author id.
 */
package com.example.caiyi.ui.profile;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.ui.video.VideoDetailActivity;
import com.example.caiyi.utils.ImageLoader;

import java.util.List;

/**
 * 用户主页视频网格适配器
 */
public class WorkGridAdapter extends RecyclerView.Adapter<WorkGridAdapter.WorkViewHolder> {
    /**
     * Held by reference rather than copied, so changes made by the owner become visible only after
     * the owner calls a notify method.
     */
    private final List<WorkItem> data;

    public WorkGridAdapter(List<WorkItem> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public WorkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WorkViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_profile_work, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WorkViewHolder holder, int position) {
        WorkItem item = data.get(position);
        holder.title.setText(item.title);
        holder.playCount.setText(item.playCount);
        ImageLoader.rounded(holder.cover, item.coverUrl);
        // The listener is set again on every bind, so a recycled cell always opens the item it
        // currently shows.
        holder.itemView.setOnClickListener(v -> openVideoDetail(v, item));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The extras are read from the item at tap time; works built with the short constructors send
     * empty id and video URL and an author id of 0.
     */
    private void openVideoDetail(View view, WorkItem item) {
        Intent intent = new Intent(view.getContext(), VideoDetailActivity.class);
        intent.putExtra("video_id", item.id);
        intent.putExtra("title", item.title);
        intent.putExtra("cover", item.coverUrl);
        intent.putExtra("video_url", item.videoUrl);
        intent.putExtra("author_id", item.authorId);
        view.getContext().startActivity(intent);
    }

    /**
     * Looks up the three child views once when the cell is created, so binding does not search the
     * layout again.
     */
    static class WorkViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView playCount;
        final TextView title;

        WorkViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_work_cover);
            playCount = itemView.findViewById(R.id.tv_play_count);
            title = itemView.findViewById(R.id.tv_work_title);
        }
    }
}
