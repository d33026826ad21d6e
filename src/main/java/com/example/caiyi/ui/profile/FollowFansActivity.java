/*
 * Lists the users an account follows or is followed by, with two tabs that share one RecyclerView
 * and adapter. The user id, starting tab and title come from the launching intent. Each tab switch
 * restyles the tabs, sets the empty-state text and starts a background load whose result replaces
 * the adapter's contents.
 */
package com.example.caiyi.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.ProfileRepository;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.widget.GlobalEmptyStateView;

import java.util.ArrayList;

public class FollowFansActivity extends BaseActivity {
    public static final String TYPE_FOLLOW = "follow";
    public static final String TYPE_FANS = "fans";
    public static final String EXTRA_TYPE = "type";
    /**
     * Read with a default of 0 when the extra is missing; the id is passed unchanged to every
     * load.
     */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_NICKNAME = "nickname";

    private final ProfileRepository repository = new ProfileRepository();
    private RecyclerView list;
    private GlobalEmptyStateView emptyView;
    private FollowUserAdapter adapter;
    private TextView followTab;
    private TextView fansTab;
    private View followIndicator;
    private View fansIndicator;
    private String currentType;
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_fans_dark);
        getWindow().setNavigationBarColor(getColor(R.color.profile_bg));
        InsetsUtils.applyTopInset(findViewById(R.id.follow_toolbar));

        userId = getIntent().getLongExtra(EXTRA_USER_ID, 0);
        currentType = getIntent().getStringExtra(EXTRA_TYPE);
        // A missing type opens the follow tab; any value other than the fans key is also styled
        // and loaded as the follow tab by switchType.
        if (currentType == null) currentType = TYPE_FOLLOW;

        String nickname = getIntent().getStringExtra(EXTRA_NICKNAME);
        ((TextView) findViewById(R.id.tv_follow_title)).setText(nickname == null ? "示例用户" : nickname);
        followTab = findViewById(R.id.tv_tab_follow);
        fansTab = findViewById(R.id.tv_tab_fans);
        followIndicator = findViewById(R.id.indicator_follow);
        fansIndicator = findViewById(R.id.indicator_fans);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.tab_follow).setOnClickListener(v -> switchType(TYPE_FOLLOW));
        findViewById(R.id.tab_fans).setOnClickListener(v -> switchType(TYPE_FANS));

        list = findViewById(R.id.user_list);
        emptyView = findViewById(R.id.empty_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, full-list replacements apply without change animations.
        list.setItemAnimator(null);
        adapter = new FollowUserAdapter(new ArrayList<>());
        list.setAdapter(adapter);
        switchType(currentType);
    }

    private void switchType(String type) {
        currentType = type;
        boolean fans = TYPE_FANS.equals(type);
        followTab.setTextColor(getColor(fans ? R.color.profile_text_weak : R.color.profile_text_main));
        fansTab.setTextColor(getColor(fans ? R.color.profile_text_main : R.color.profile_text_weak));
        followIndicator.setVisibility(fans ? View.INVISIBLE : View.VISIBLE);
        fansIndicator.setVisibility(fans ? View.VISIBLE : View.INVISIBLE);
        // The empty-state text is set for the tab up front, but its visibility is decided only
        // once the load returns.
        emptyView.bind(R.drawable.ic_empty_follow_state,
                fans ? "暂时还没有粉丝用户~" : "暂时还没有关注用户~",
                fans ? "多发布有趣的作品吸引大家吧" : "快去发现更多有趣的人吧");

        // Each switch starts a new load. The callback applies its list to the shared adapter only
        // while its tab is still the selected one.
        UiExecutor.run(() -> repository.getFollowUsers(userId, fans), users -> {
            // A null result leaves the previous list and visibility as they were. If a user taps
            // fans and then follow quickly and the fans result arrives last, type is fans while
            // currentType is follow, so that result is dropped.
            if (users == null || !type.equals(currentType)) return;
            adapter.replace(users);
            boolean empty = users.isEmpty();
            list.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            // bringToFront raises the empty view in its parent's drawing order when the list is
            // empty.
            if (empty) emptyView.bringToFront();
        });
    }
}
