/*
 * Shows one user's profile page: a header with name, ID, avatar and follow and fan counts, a
 * follow button, and a 3-column grid of that user's works. onCreate takes the user id from the
 * intent, falling back to the session user, and closes the page when no positive id results.
 * loadData then sends two independent repository calls through UiExecutor.run, and each callback
 * fills its own part of the screen. Following is shown at once and rolled back if the request
 * fails. The follow and fans boxes can be tapped only when the profile belongs to the session
 * user.
 */
package com.example.caiyi.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.ProfileRepository;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.utils.ImageLoader;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.utils.UserSession;
import com.example.caiyi.widget.GlobalEmptyStateView;
import com.example.caiyi.widget.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class UserProfileActivity extends BaseActivity {
    public static final String EXTRA_USER_ID = "user_id";

    private final ProfileRepository repository = new ProfileRepository();

    private TextView followButton;
    private TextView followCount;
    private TextView fansCount;
    private TextView workCount;
    private View followStatBox;
    private View fansStatBox;
    private RecyclerView workList;
    private WorkGridAdapter adapter;
    private GlobalEmptyStateView workEmpty;

    /**
     * Stays null until the profile callback delivers a non-null result; bindFollowButton,
     * toggleFollow and openFollowFans all check for that.
     */
    private UserInfo userInfo;
    /**
     * The adapter keeps this exact list instance, so the works callback clears and refills it in
     * place and then notifies the adapter; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private final List<WorkItem> works = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_dark);
        getWindow().setNavigationBarColor(getColor(R.color.profile_bg));
        InsetsUtils.applyTopInset(findViewById(R.id.btn_back));

        followButton = findViewById(R.id.btn_profile_follow);
        followCount = findViewById(R.id.tv_follow_count);
        fansCount = findViewById(R.id.tv_fans_count);
        workCount = findViewById(R.id.tv_work_count);
        followStatBox = findViewById(R.id.stat_follow_box);
        fansStatBox = findViewById(R.id.stat_fans_box);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        followButton.setOnClickListener(v -> toggleFollow());

        workList = findViewById(R.id.work_list);
        workEmpty = findViewById(R.id.work_empty);
        workEmpty.bind(R.drawable.ic_empty_work_state,
                "这位作者还没有作品~", "拍摄你的第一个作品吧");
        workList.setLayoutManager(new GridLayoutManager(this, 3));
        workList.setHasFixedSize(false);
        // With no item animator, refilling the list through notifyDataSetChanged redraws the grid
        // without change animations.
        workList.setItemAnimator(null);
        // dp(10) turns 10 dp into pixels for the gaps between cells, e.g. 10 × 2.75 + 0.5 = 28 px.
        workList.addItemDecoration(new GridSpacingItemDecoration(dp(10)));
        adapter = new WorkGridAdapter(works);
        workList.setAdapter(adapter);
        // Without the extra, the page shows the session user's own profile.
        long userId = getIntent().getLongExtra(EXTRA_USER_ID, UserSession.getCurrentUserId(this));
        // A non-positive id means there is no user to show, so the page shows a log-in toast and
        // closes; the return stops the listeners and loads below from running.
        if (userId <= 0) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Clickability is set first from the intent id and set again in bindUser once the loaded
        // profile's id is known.
        bindFollowFansClickability(userId);
        loadData(userId);
    }

    private void loadData(long userId) {
        // A null profile result is dropped, leaving userInfo null and the header as it was laid
        // out.
        UiExecutor.run(() -> repository.getUserProfile(userId), info -> {
            if (info == null) return;
            userInfo = info;
            bindUser(info);
        });
        UiExecutor.run(() -> repository.getWorks(userId), workResult -> {
            // A null works result is treated as an empty list, so the count reads "# 0 个" and the
            // empty-state view replaces the grid.
            if (workResult == null) workResult = new ArrayList<>();
            works.clear();
            works.addAll(workResult);
            adapter.notifyDataSetChanged();
            workCount.setText("# " + workResult.size() + " 个");
            boolean isEmpty = workResult.isEmpty();
            workList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            workEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            // Moves the empty-state view to the top of its parent's drawing order so the grid
            // cannot cover it.
            if (isEmpty) workEmpty.bringToFront();
        });
    }

    private void bindUser(UserInfo info) {
        ((TextView) findViewById(R.id.tv_profile_name)).setText(info.nickname);
        ((TextView) findViewById(R.id.tv_profile_id)).setText("ID： " + info.userId);
        followCount.setText(String.valueOf(info.followCount));
        fansCount.setText(String.valueOf(info.fansCount));
        ImageLoader.circle(findViewById(R.id.profile_scroll), info.avatar,
                findViewById(R.id.iv_profile_avatar));
        bindFollowFansClickability(info.id);
        bindFollowButton();
    }

    /**
     * On the user's own profile the button is hidden; otherwise its text and background both
     * follow userInfo.followed.
     */
    private void bindFollowButton() {
        if (userInfo == null) return;
        if (isCurrentUser(userInfo.id)) {
            followButton.setVisibility(View.GONE);
            return;
        }
        followButton.setVisibility(View.VISIBLE);
        followButton.setText(userInfo.followed ? "已关注" : "+关注");
        followButton.setBackgroundResource(userInfo.followed
                ? R.drawable.bg_follow_btn_selected
                : R.drawable.bg_follow_btn_outline);
    }

    /**
     * If the user is not logged in, the login screen opens and the follow state is left unchanged.
     */
    private void toggleFollow() {
        if (userInfo == null || isCurrentUser(userInfo.id)) return;
        if (!UserSession.isLoggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // The new state is applied and drawn before the request is sent; the button stays disabled
        // until the callback runs, so a second tap cannot start a second request.
        boolean target = !userInfo.followed;
        userInfo.followed = target;
        bindFollowButton();
        followButton.setEnabled(false);
        UiExecutor.run(() -> repository.followUser(userInfo.id, target), success -> {
            followButton.setEnabled(true);
            if (success == null || !success) {
                // The rollback uses the captured target rather than reading the current field, so
                // the button returns to the state it had before this tap.
                userInfo.followed = !target;
                bindFollowButton();
                Toast.makeText(this, "关注失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openFollowFans(String type) {
        Intent intent = new Intent(this, FollowFansActivity.class);
        intent.putExtra("type", type);
        // The boxes open only on your own profile, so before it loads the session user is meant.
        intent.putExtra("user_id", userInfo == null ? UserSession.getCurrentUserId(this) : userInfo.id);
        intent.putExtra("nickname", userInfo == null ? "示例用户" : userInfo.nickname);
        startActivity(intent);
    }

    /**
     * Listeners are attached only when isMine is true; for other users they are cleared, so taps
     * on the counts do nothing.
     */
    private void bindFollowFansClickability(long profileUserId) {
        boolean isMine = isCurrentUser(profileUserId);
        followStatBox.setClickable(isMine);
        followStatBox.setFocusable(isMine);
        fansStatBox.setClickable(isMine);
        fansStatBox.setFocusable(isMine);
        followStatBox.setOnClickListener(isMine ? v -> openFollowFans("follow") : null);
        fansStatBox.setOnClickListener(isMine ? v -> openFollowFans("fans") : null);
    }

    /**
     * Requiring a positive id means an id of 0 never matches, even if the session also reports 0.
     */
    private boolean isCurrentUser(long userId) {
        return userId > 0 && userId == UserSession.getCurrentUserId(this);
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes
     * 26.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }
}
