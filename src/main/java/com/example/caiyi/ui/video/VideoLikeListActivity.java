/*
 * Loads the liked videos once, on create, and shows them in a vertical list, or an empty-state
 * view when none come back. The adapter starts with an empty list that the repository result
 * replaces. The empty flag then picks which of the list, the empty view and the end-of-list label
 * is visible.
 */
package com.example.caiyi.ui.video;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseActivity;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.VideoListRepository;
import com.example.caiyi.utils.InsetsUtils;
import com.example.caiyi.widget.GlobalEmptyStateView;

import java.util.ArrayList;

public class VideoLikeListActivity extends BaseActivity {

    private final VideoListRepository repository = new VideoListRepository();
    private VideoLikeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_like_list);
        getWindow().setNavigationBarColor(Color.parseColor("#070B10"));
        InsetsUtils.applyTopInset(findViewById(R.id.video_like_toolbar));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        RecyclerView list = findViewById(R.id.video_like_list);
        GlobalEmptyStateView emptyView = findViewById(R.id.empty_view);
        View noMoreView = findViewById(R.id.tv_no_more);
        emptyView.bind(R.drawable.ic_empty_work_state, "暂时还没有点赞作品~", "去发现更多喜欢的作品吧");
        list.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the full replace below redraws rows without change animations.
        list.setItemAnimator(null);
        adapter = new VideoLikeAdapter(new ArrayList<>());
        list.setAdapter(adapter);

        UiExecutor.run(repository::getLikedVideos, result -> {
            // A null result leaves every view as the layout set it, and no retry is made here.
            if (result == null) {
                return;
            }
            adapter.replace(result);
            boolean empty = result.isEmpty();
            // INVISIBLE rather than GONE keeps the list's space in the layout; bringToFront then
            // draws the empty view above it.
            list.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            noMoreView.setVisibility(empty ? View.GONE : View.VISIBLE);
            if (empty) {
                emptyView.bringToFront();
            }
        });
    }
}
