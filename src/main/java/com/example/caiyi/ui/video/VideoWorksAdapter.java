/*
 * Binds VideoListItem rows as work cards showing cover, title, publish date, duration and play,
 * like and comment counts. A tap opens VideoDetailActivity with the row's fields copied into
 * extras, so it can draw before its own detail request returns.
 */
package com.example.caiyi.ui.video;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.utils.ImageLoader;

import java.util.List;

public class VideoWorksAdapter extends RecyclerView.Adapter<VideoWorksAdapter.WorkViewHolder> {

    /**
     * The caller's list is kept by reference, and replace empties and refills it in place, so the
     * caller sees the same contents.
     */
    private final List<VideoListItem> data;

    public VideoWorksAdapter(List<VideoListItem> data) {
        this.data = data;
    }

    /**
     * Swaps the whole list and calls notifyDataSetChanged. items is read after clear, so it must
     * be a different list from the one this adapter holds, or the result is empty.
     */
    public void replace(List<VideoListItem> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public WorkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WorkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_work, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WorkViewHolder holder, int position) {
        VideoListItem item = data.get(position);
        holder.title.setText(item.title);
        // The suffix is added only here for display; the extras below pass the raw date.
        holder.date.setText(item.date + "   发布");
        holder.duration.setText(item.duration);
        // Play, like and comment counts are display strings bound as given; no formatting happens
        // here.
        holder.play.setText(item.playCount);
        holder.likes.setText(item.likeCount);
        holder.comments.setText(item.commentCount);
        ImageLoader.roundedDp(holder.cover, item.coverUrl, 6);
        // The listener is set again on each bind, so a recycled row opens the item it currently
        // shows.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), VideoDetailActivity.class);
            intent.putExtra(VideoDetailActivity.EXTRA_VIDEO_ID, item.id);
            intent.putExtra(VideoDetailActivity.EXTRA_TITLE, item.title);
            intent.putExtra(VideoDetailActivity.EXTRA_COVER, item.coverUrl);
            intent.putExtra(VideoDetailActivity.EXTRA_VIDEO_URL, item.videoUrl);
            intent.putExtra(VideoDetailActivity.EXTRA_AUTHOR_ID, item.authorId);
            intent.putExtra(VideoDetailActivity.EXTRA_AUTHOR_NAME, item.authorName);
            intent.putExtra(VideoDetailActivity.EXTRA_AUTHOR_AVATAR, item.authorAvatar);
            intent.putExtra(VideoDetailActivity.EXTRA_DESC, item.desc);
            intent.putExtra(VideoDetailActivity.EXTRA_PUBLISH_DATE, item.date);
            // The int values match the getIntExtra reads in the detail screen; the display strings
            // shown in the row are not sent.
            intent.putExtra(VideoDetailActivity.EXTRA_LIKE_COUNT, item.likeCountValue);
            intent.putExtra(VideoDetailActivity.EXTRA_COMMENT_COUNT, item.commentCountValue);
            intent.putExtra(VideoDetailActivity.EXTRA_LIKED, item.liked);
            intent.putExtra(VideoDetailActivity.EXTRA_FOLLOWED, item.followed);
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class WorkViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView play;
        final TextView likes;
        final TextView comments;

        WorkViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_cover);
            title = itemView.findViewById(R.id.tv_title);
            date = itemView.findViewById(R.id.tv_date);
            duration = itemView.findViewById(R.id.tv_duration);
            play = itemView.findViewById(R.id.tv_play_count);
            likes = itemView.findViewById(R.id.tv_like_count);
            comments = itemView.findViewById(R.id.tv_comment_count);
        }
    }
}
