/*
 * Binds follow-list rows and lets each row toggle following. A press by a logged-out user opens
 * login instead. Otherwise the row's FollowUser is flipped and redrawn at once, the button is
 * disabled while the request runs in a background call, and a failed request restores the old
 * state.
 */
package com.example.caiyi.ui.profile;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.ProfileRepository;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.utils.ImageLoader;
import com.example.caiyi.utils.UserSession;

import java.util.List;

public class FollowUserAdapter extends RecyclerView.Adapter<FollowUserAdapter.UserViewHolder> {
    /**
     * replace() clears and refills this list in place, so the list object passed to the
     * constructor changes too.
     */
    private final List<FollowUser> data;
    private final ProfileRepository repository = new ProfileRepository();

    public FollowUserAdapter(List<FollowUser> data) {
        this.data = data;
    }

    public void replace(List<FollowUser> items) {
        data.clear();
        data.addAll(items);
        // Whole-set notification, since the new list can differ in any way from the old one.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follow_user, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        FollowUser item = data.get(position);
        holder.nickname.setText(item.nickname);
        ImageLoader.circle(holder.itemView, item.avatar, holder.avatar);
        bindButton(holder.action, item);
        // The listener captures this item and holder, so a fresh one is set on every bind.
        holder.action.setOnClickListener(v -> {
            if (!UserSession.isLoggedIn(holder.itemView.getContext())) {
                holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), LoginActivity.class));
                return;
            }
            // Update optimistically and roll back if the request fails.
            boolean target = !item.followed;
            item.followed = target;
            bindButton(holder.action, item);
            holder.action.setEnabled(false);
            // target is captured for the request; a null or false result counts as failure and
            // sets followed back to !target.
            UiExecutor.run(() -> repository.followUser(item.id, target), ok -> {
                // Re-enables the captured holder's button whichever row it now shows.
                holder.action.setEnabled(true);
                if (!Boolean.TRUE.equals(ok)) {
                    item.followed = !target;
                    // A holder recycled to another user meanwhile keeps that user's state.
                    if (holder.getBindingAdapterPosition() == data.indexOf(item)) {
                        bindButton(holder.action, item);
                    }
                    Toast.makeText(holder.itemView.getContext(), "关注失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Text and background mark the follow state; the text colour is the same in both states.
     */
    private void bindButton(TextView button, FollowUser item) {
        button.setText(item.followed ? "已关注" : "+ 关注");
        button.setBackgroundResource(item.followed ? R.drawable.bg_follow_btn_selected : R.drawable.bg_follow_btn_outline);
        button.setTextColor(button.getContext().getColor(R.color.profile_primary));
    }

    /**
     * Holds the three row views, looked up once per inflated row.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView nickname;
        final TextView action;

        UserViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_user_avatar);
            nickname = itemView.findViewById(R.id.tv_user_name);
            action = itemView.findViewById(R.id.btn_follow_user);
        }
    }
}
