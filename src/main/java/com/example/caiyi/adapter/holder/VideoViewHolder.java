/*
 * Holds the views of one video row: cover image, ExoPlayer PlayerView, play icon, author avatar
 * and name, follow button, title, music text, and like and comment actions. All lookups happen
 * once in the constructor, and the adapter then reads the public final fields when it binds or
 * plays the row.
 */
package com.example.caiyi.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.google.android.exoplayer2.ui.PlayerView;

public class VideoViewHolder extends RecyclerView.ViewHolder {

    public final ImageView cover;
    public final PlayerView playerView;
    public final ImageView playIcon;
    public final ImageView avatar;
    public final TextView followButton;
    public final TextView author;
    public final TextView title;
    public final TextView music;
    /**
     * Each action is held both as its container layout and as its separate icon and count views.
     */
    public final LinearLayout likeAction;
    public final ImageView likeIcon;
    public final TextView likeCount;
    public final LinearLayout commentAction;
    public final ImageView commentIcon;
    public final TextView commentCount;

    /**
     * Any id that is absent from itemView's hierarchy leaves its final field null for the life of
     * the holder.
     */
    public VideoViewHolder(View itemView) {
        super(itemView);
        cover = itemView.findViewById(R.id.cover);
        playerView = itemView.findViewById(R.id.player_view);
        playIcon = itemView.findViewById(R.id.play_icon);
        avatar = itemView.findViewById(R.id.avatar);
        followButton = itemView.findViewById(R.id.btn_follow);
        author = itemView.findViewById(R.id.author);
        title = itemView.findViewById(R.id.title);
        music = itemView.findViewById(R.id.music);
        likeAction = itemView.findViewById(R.id.like_action);
        likeIcon = itemView.findViewById(R.id.like_icon);
        likeCount = itemView.findViewById(R.id.like_count);
        commentAction = itemView.findViewById(R.id.comment_action);
        commentIcon = itemView.findViewById(R.id.comment_icon);
        commentCount = itemView.findViewById(R.id.comment_count);
    }
}
