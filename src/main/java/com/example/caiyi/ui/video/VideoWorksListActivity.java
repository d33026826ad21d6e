/*
 * Shows the signed-in user's video works in a vertical list, loading them away from the UI thread
 * through the repository and swapping the list for an empty-state view when nothing comes back.
 * The adapter starts empty and is filled once, when the result arrives. Before display, works
 * without a positive author ID are given the current user's ID.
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
import com.example.caiyi.utils.SessionManager;
import com.example.caiyi.widget.GlobalEmptyStateView;

import java.util.ArrayList;

public class VideoWorksListActivity extends BaseActivity {

    private final VideoListRepository repository = new VideoListRepository();

    private VideoWorksAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_works_list);
        getWindow().setNavigationBarColor(Color.parseColor("#070B10"));

        InsetsUtils.applyTopInset(findViewById(R.id.video_works_toolbar));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        RecyclerView list = findViewById(R.id.video_works_list);
        GlobalEmptyStateView emptyView = findViewById(R.id.empty_view);
        emptyView.bind(R.drawable.ic_empty_work_state, "你还没有作品~", "拍摄你的第一个作品吧");
        list.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the bulk replace below is drawn without item animations.
        list.setItemAnimator(null);
        adapter = new VideoWorksAdapter(new ArrayList<>());
        list.setAdapter(adapter);

        UiExecutor.run(repository::getWorks, result -> {
            // A null result leaves the empty adapter in place, and neither view's visibility is
            // changed.
            if (result == null) {
                return;
            }
            // 缺少作者 ID 的作品归到当前登录用户名下
            long currentUserId = SessionManager.getCurrentUserId(this);
            for (VideoListItem item : result) {
                // Zero or negative counts as missing. If no numeric user ID is stored,
                // getCurrentUserId yields 0, so an item with -1 ends up with 0 rather than a real
                // ID.
                if (item.authorId <= 0) {
                    item.authorId = currentUserId;
                }
            }
            adapter.replace(result);
            boolean empty = result.isEmpty();
            // The list becomes INVISIBLE rather than GONE, so it keeps its layout space. The empty
            // view is then raised above it so it is drawn on top.
            list.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            if (empty) {
                emptyView.bringToFront();
            }
        });
    }
}
