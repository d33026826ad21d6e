/*
 * Binds VideoListItem rows for the liked-videos screen as cover, title, date, duration and like
 * count. A tap opens VideoDetailActivity with the row's fields copied into extras, so that screen
 * can draw at once before its own detail request returns.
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

public class VideoLikeAdapter extends RecyclerView.Adapter<VideoLikeAdapter.LikeViewHolder> {

    /**
     * The caller's list is kept by reference, and replace clears and refills it in place, so the
     * caller's list changes too.
     */
    private final List<VideoListItem> data;

    public VideoLikeAdapter(List<VideoListItem> data) {
        this.data = data;
    }

    /**
     * Swaps the whole list and calls notifyDataSetChanged rather than appending. items is read
     * after clear, so it must be a different list from the one this adapter holds.
     */
    public void replace(List<VideoListItem> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LikeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LikeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_like, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LikeViewHolder holder, int position) {
        VideoListItem item = data.get(position);
        holder.title.setText(item.title);
        holder.date.setText(item.date);
        holder.duration.setText(item.duration);
        // The String likeCount is shown as given; the int likeCountValue is what goes to the
        // detail screen.
        holder.likes.setText(item.likeCount);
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
            // The row's date is passed as the publish date, which the detail screen shows after
            // its separator.
            intent.putExtra(VideoDetailActivity.EXTRA_PUBLISH_DATE, item.date);
            // These ints match the getIntExtra reads in the detail screen; the display strings are
            // not sent.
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

    static class LikeViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView likes;

        LikeViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_cover);
            title = itemView.findViewById(R.id.tv_title);
            date = itemView.findViewById(R.id.tv_date);
            duration = itemView.findViewById(R.id.tv_duration);
            likes = itemView.findViewById(R.id.tv_like_count);
        }
    }
}
