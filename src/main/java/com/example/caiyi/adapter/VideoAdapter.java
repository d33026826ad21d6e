/*
 * Feeds a RecyclerView of video cards from an internal list, binding author, caption, music,
 * counts, cover and avatar, and sending taps on the card surfaces to one position callback set by
 * the host. Like and follow change the VideoItem and the holder at once, then go through
 * UiExecutor to a repository. A null or false result reverts the item, and the card is rebound
 * only if its holder still shows that same object. The comment sheet is a BottomSheetDialog set to
 * half the screen height; its list is filled asynchronously, and each successful send puts the new
 * comment at the top. On bind, recycle and detach the player is cleared so the card shows its
 * cover.
 */
package com.example.caiyi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.caiyi.R;
import com.example.caiyi.adapter.holder.VideoViewHolder;
import com.example.caiyi.model.VideoItem;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.ProfileRepository;
import com.example.caiyi.repository.VideoInteractionRepository;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.ui.profile.UserProfileActivity;
import com.example.caiyi.utils.ImageLoader;
import com.example.caiyi.utils.SessionManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {

    /**
     * Implemented by the host; it receives the adapter position, not the item, so the host
     * resolves the item with getItem.
     */
    public interface OnVideoClickListener {
        void onVideoClick(int position);
    }

    /**
     * Backing list, changed only by submit and append, and read by the click lambdas through
     * getItem.
     */
    private final List<VideoItem> data = new ArrayList<>();
    /**
     * One repository instance serves like, comment loading and comment sending for every card.
     */
    private final VideoInteractionRepository interactionRepository = new VideoInteractionRepository();
    private OnVideoClickListener playCallback;

    /**
     * Replaces the whole list and redraws every row; unlike append, videos must not be null here.
     */
    public void submit(List<VideoItem> videos) {
        data.clear();
        data.addAll(videos);
        notifyDataSetChanged();
    }

    /**
     * Adds to the end and notifies only the new range, so existing rows keep their state; null or
     * empty input returns without a notification. Example: 10 items plus 5 new gives an insert at
     * 10 with count 5.
     */
    public void append(List<VideoItem> videos) {
        if (videos == null || videos.isEmpty()) {
            return;
        }
        int start = data.size();
        data.addAll(videos);
        notifyItemRangeInserted(start, videos.size());
    }

    /**
     * Returns null instead of throwing for out-of-range positions, including NO_POSITION (-1),
     * which the async callbacks depend on once a holder is unbound.
     */
    public VideoItem getItem(int position) {
        if (position >= 0 && position < data.size()) {
            return data.get(position);
        }
        return null;
    }

    public void setPlayCallback(OnVideoClickListener callback) {
        this.playCallback = callback;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        VideoItem item = data.get(position);
        holder.author.setText("@" + item.author);
        // The caption falls back to title when desc is null or empty.
        holder.title.setText(item.desc != null && !item.desc.isEmpty() ? item.desc : item.title);
        holder.music.setText("♪ " + item.music);
        holder.commentCount.setText(item.comments);
        bindLikeState(holder, item);
        // Each bind resets the card to its cover with no player, because the holder may have shown
        // another video before.
        holder.cover.setVisibility(View.VISIBLE);
        holder.playIcon.setVisibility(View.GONE);
        holder.playerView.setUseController(false);
        holder.playerView.setPlayer(null);
        Glide.with(holder.itemView)
                .load(item.cover)
                .into(holder.cover);
        ImageLoader.circle(holder.itemView, item.avatar, holder.avatar);
        bindFollowState(holder, item);

        // The position is read at click time instead of being captured, because append can shift
        // positions after binding; taps on an unbound holder are ignored.
        View.OnClickListener openOrPause = v -> {
            int safePosition = holder.getBindingAdapterPosition();
            if (safePosition == RecyclerView.NO_POSITION) {
                return;
            }
            if (playCallback != null) {
                playCallback.onVideoClick(safePosition);
            }
        };
        holder.itemView.setOnClickListener(openOrPause);
        holder.playerView.setOnClickListener(openOrPause);
        holder.cover.setOnClickListener(openOrPause);
        holder.playIcon.setOnClickListener(openOrPause);
        // These lambdas capture the item bound now; a later rebind replaces them with listeners
        // for the new item.
        holder.avatar.setOnClickListener(v -> openUserProfile(holder, item));
        holder.followButton.setOnClickListener(v -> followAuthor(holder, item));
        holder.likeAction.setOnClickListener(v -> toggleLike(holder, item));
        holder.commentAction.setOnClickListener(v -> showComments(holder, item));
    }

    /**
     * The new state is applied before the request: liked flips and the count moves by one, clamped
     * at zero. On failure the opposite step is applied. Example: 9999 becomes 10000, shown as
     * "1.0w"; a failure returns it to 9999.
     */
    private void toggleLike(@NonNull VideoViewHolder holder, @NonNull VideoItem item) {
        boolean nextLiked = !item.liked;
        item.liked = nextLiked;
        item.likeCountValue = Math.max(0, item.likeCountValue + (nextLiked ? 1 : -1));
        item.likes = formatCount(item.likeCountValue);
        bindLikeState(holder, item);
        UiExecutor.run(
                () -> interactionRepository.likeVideo(item.id, nextLiked),
                success -> {
                    if (success == null || !success) {
                        item.liked = !nextLiked;
                        item.likeCountValue = Math.max(0, item.likeCountValue + (nextLiked ? -1 : 1));
                        item.likes = formatCount(item.likeCountValue);
                        // Only rebinds when this holder still shows the same object; if it was
                        // reused, the item's fields are still reverted but the other card's views
                        // are left alone.
                        if (getItem(holder.getBindingAdapterPosition()) == item) {
                            bindLikeState(holder, item);
                        }
                        Toast.makeText(holder.itemView.getContext(), "点赞失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    private void openUserProfile(@NonNull VideoViewHolder holder, @NonNull VideoItem item) {
        // Author IDs of zero or less are sent as 0.
        long userId = item.authorId > 0 ? item.authorId : 0L;
        Intent intent = new Intent(holder.itemView.getContext(), UserProfileActivity.class);
        intent.putExtra("user_id", userId);
        holder.itemView.getContext().startActivity(intent);
    }

    private void bindLikeState(@NonNull VideoViewHolder holder, @NonNull VideoItem item) {
        // The icon and count come from liked and likeCountValue, not from the preformatted likes
        // string.
        holder.likeIcon.setImageResource(item.liked ? R.drawable.icon_like_select : R.drawable.icon_like);
        holder.likeCount.setText(formatCount(item.likeCountValue));
    }

    private void bindFollowState(@NonNull VideoViewHolder holder, @NonNull VideoItem item) {
        // The button is hidden on the user's own videos and for authors already followed; an
        // authorId of zero or less never counts as the current user.
        boolean currentUser = item.authorId > 0
                && item.authorId == SessionManager.getCurrentUserId(holder.itemView.getContext());
        holder.followButton.setVisibility(currentUser || item.followed ? View.GONE : View.VISIBLE);
    }

    private void followAuthor(@NonNull VideoViewHolder holder, @NonNull VideoItem item) {
        // Unknown or already-followed authors do nothing, and logged-out users are sent to login
        // with no request made.
        if (item.authorId <= 0 || item.followed) {
            return;
        }
        Context context = holder.itemView.getContext();
        if (!SessionManager.isLoggedIn(context)) {
            context.startActivity(new Intent(context, LoginActivity.class));
            return;
        }
        // Hides the button at once; disabling it also blocks repeat taps while the request is
        // pending.
        item.followed = true;
        bindFollowState(holder, item);
        holder.followButton.setEnabled(false);
        UiExecutor.run(
                () -> new ProfileRepository().followUser(item.authorId, true),
                success -> {
                    // Re-enabled for every result; on failure followed is cleared and the button
                    // shown again if the holder still shows this item.
                    holder.followButton.setEnabled(true);
                    if (success == null || !success) {
                        item.followed = false;
                        if (getItem(holder.getBindingAdapterPosition()) == item) {
                            bindFollowState(holder, item);
                        }
                        Toast.makeText(holder.itemView.getContext(), "关注失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * A new sheet and CommentAdapter are built on each opening; holder and item are passed down so
     * a successful send can update this card's count.
     */
    private void showComments(@NonNull VideoViewHolder holder, @NonNull VideoItem item) {
        BottomSheetDialog dialog = new BottomSheetDialog(holder.itemView.getContext(), R.style.TransparentBottomSheetDialog);
        View sheet = LayoutInflater.from(holder.itemView.getContext())
                .inflate(R.layout.bottom_sheet_comments, null, false);
        RecyclerView list = sheet.findViewById(R.id.comment_list);
        TextView empty = sheet.findViewById(R.id.comment_empty);
        EditText input = sheet.findViewById(R.id.comment_input);
        TextView submit = sheet.findViewById(R.id.btn_send_comment);
        CommentAdapter adapter = new CommentAdapter();
        list.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        list.setHasFixedSize(true);
        list.setItemAnimator(null);
        list.setAdapter(adapter);

        sheet.findViewById(R.id.btn_close).setOnClickListener(v -> dialog.dismiss());
        sheet.setOnClickListener(v -> hideKeyboard(input));
        // Returning false leaves the list free to scroll while each touch also hides the keyboard.
        list.setOnTouchListener((v, event) -> {
            hideKeyboard(input);
            return false;
        });
        submit.setOnClickListener(v -> sendComment(holder, item, input, adapter, list));
        // The send button and the keyboard send action both go through sendComment, so its
        // disabled-input check covers both.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendComment(holder, item, input, adapter, list);
                return true;
            }
            return false;
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(sheet);
        dialog.show();
        configureCommentSheet(dialog, sheet, input);
        UiExecutor.run(
                () -> interactionRepository.getComments(item.id),
                comments -> {
                    // The result is dropped if it is null or the sheet has closed; the empty view
                    // changes only once comments arrive.
                    if (comments != null && dialog.isShowing()) {
                        adapter.submit(comments);
                        bindEmpty(list, empty, comments.isEmpty());
                    }
                }
        );
    }

    private void bindEmpty(@NonNull RecyclerView list, @NonNull TextView empty, boolean isEmpty) {
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    private void configureCommentSheet(
            @NonNull BottomSheetDialog dialog,
            @NonNull View sheet,
            @NonNull EditText input
    ) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.18f);
            // Resize mode lets the window shrink above the keyboard instead of being covered.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            View touchOutside = window.getDecorView().findViewById(com.google.android.material.R.id.touch_outside);
            if (touchOutside != null) {
                // First tap outside only drops the keyboard; a second one closes the sheet.
                touchOutside.setOnClickListener(v -> {
                    if (input.hasFocus()) {
                        input.clearFocus();
                        hideKeyboard(input);
                    } else {
                        dialog.dismiss();
                    }
                });
            }
        }
        // If the container is not found, the transparency and half-screen sizing are skipped.
        FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet == null) {
            return;
        }
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
        bottomSheet.setBackgroundResource(android.R.color.transparent);
        // Example: a 2400 px display gives a 1200 px sheet and peek height; skipCollapsed with
        // STATE_EXPANDED opens it fully at that height.
        int commentSheetHeight = sheet.getResources().getDisplayMetrics().heightPixels / 2;
        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        params.height = commentSheetHeight;
        bottomSheet.setLayoutParams(params);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setPeekHeight(commentSheetHeight);
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void sendComment(
            @NonNull VideoViewHolder holder,
            @NonNull VideoItem item,
            @NonNull EditText input,
            @NonNull CommentAdapter adapter,
            @NonNull RecyclerView list
    ) {
        // The input stays disabled while a comment is on its way, so further taps send nothing.
        if (!input.isEnabled()) {
            return;
        }
        // Text is trimmed, so whitespace-only input counts as empty and only shows the prompt.
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(input.getContext(), "请输入评论内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stays disabled until the response arrives, on success and on failure alike.
        input.setEnabled(false);
        UiExecutor.run(
                () -> interactionRepository.addComment(item.id, text),
                comment -> {
                    input.setEnabled(true);
                    if (comment == null) {
                        Toast.makeText(input.getContext(), "评论失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    adapter.addFirst(comment);
                    // Finds the empty view through the list's parent, so comment_empty must be a
                    // sibling of comment_list in the sheet layout.
                    TextView empty = ((View) list.getParent()).findViewById(R.id.comment_empty);
                    bindEmpty(list, empty, false);
                    list.scrollToPosition(0);
                    // The card's count is raised locally from commentCountValue, without fetching
                    // it again.
                    item.commentCountValue++;
                    item.comments = formatCount(item.commentCountValue);
                    holder.commentCount.setText(item.comments);
                    input.setText("");
                    input.clearFocus();
                    hideKeyboard(input);
                    Toast.makeText(input.getContext(), "评论成功", Toast.LENGTH_SHORT).show();
                }
        );
    }

    private void hideKeyboard(@NonNull View view) {
        // Hides the keyboard of the window that the given view is attached to.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onViewRecycled(@NonNull VideoViewHolder holder) {
        // Recycling repeats the reset done in onBindViewHolder: no player, no play icon, cover
        // visible.
        holder.playerView.setPlayer(null);
        holder.playIcon.setVisibility(View.GONE);
        holder.cover.setVisibility(View.VISIBLE);
        super.onViewRecycled(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull VideoViewHolder holder) {
        // The same reset runs when a card leaves the screen, so a card that comes back without a
        // rebind shows its cover.
        holder.playerView.setPlayer(null);
        holder.playIcon.setVisibility(View.GONE);
        holder.cover.setVisibility(View.VISIBLE);
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Counts of 10000 and above are shown in units of ten thousand with one decimal: 15300 gives
     * "1.5w", while 9999 stays "9999". String.format uses the default locale, so the decimal
     * separator may vary.
     */
    private String formatCount(int count) {
        if (count >= 10000) {
            return String.format("%.1fw", count / 10000f);
        }
        return String.valueOf(count);
    }
}
