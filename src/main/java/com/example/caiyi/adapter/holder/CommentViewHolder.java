/*
 * Holds the avatar, nickname, content, time and like-count views of one comment row. Each view is
 * looked up once in the constructor, so a recycled row is rebound without searching its layout
 * again.
 */
package com.example.caiyi.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;

public class CommentViewHolder extends RecyclerView.ViewHolder {

    public final ImageView avatar;
    public final TextView nickname;
    public final TextView content;
    public final TextView time;
    public final TextView likeCount;

    public CommentViewHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.avatar);
        nickname = itemView.findViewById(R.id.nickname);
        content = itemView.findViewById(R.id.content);
        time = itemView.findViewById(R.id.time);
        likeCount = itemView.findViewById(R.id.like_count);
    }
}
