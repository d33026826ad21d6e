/*
 * Shows a category strip above a vertical, snapping video feed that loads page by page. Picking a
 * category resets paging and loads page 1. Whenever scrolling settles, the snapped item plays, the
 * next few items are preloaded, and another page is requested near the end. The load callbacks
 * share the paging fields and drop replies for a category that is no longer selected. Playback
 * stops on pause and on an empty list, and the managers are released when the view is destroyed.
 */
package com.example.caiyi.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.example.caiyi.R;
import com.example.caiyi.adapter.CategoryAdapter;
import com.example.caiyi.adapter.VideoAdapter;
import com.example.caiyi.adapter.holder.VideoViewHolder;
import com.example.caiyi.base.BaseFragment;
import com.example.caiyi.model.VideoItem;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.HomeRepository;
import com.example.caiyi.video.VideoPlayManager;
import com.example.caiyi.video.VideoPreloadManager;

public class RecommendFragment extends BaseFragment {

    /**
     * A reply with fewer items than this marks the last page: 10 items keeps hasMore true, 7
     * clears it.
     */
    private static final int PAGE_SIZE = 10;
    private static final int PRELOAD_COUNT = 3;

    private final HomeRepository repository = new HomeRepository();
    private final VideoAdapter videoAdapter = new VideoAdapter();

    /**
     * View-bound fields are nullable because onDestroyView clears them, and every callback that
     * can run later checks them first.
     */
    @Nullable
    private View emptyView;

    @Nullable
    private RecyclerView videos;
    @Nullable
    private LinearLayoutManager videoLayoutManager;

    @Nullable
    private SnapHelper snapHelper;

    @Nullable
    private VideoPlayManager videoPlayManager;
    @Nullable
    private VideoPreloadManager videoPreloadManager;

    @Nullable
    private String currentCategory;
    /**
     * The last page that loaded; a next-page request asks for currentPage + 1, and this only
     * advances on a non-empty reply.
     */
    private int currentPage = 1;
    /**
     * Blocks further next-page requests while one for the current category is running.
     */
    private boolean loadingNextPage = false;
    private boolean hasMore = true;

    /**
     * 创建首页推荐 Fragment 视图并加载分类流。
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);
        RecyclerView categories = view.findViewById(R.id.category_list);
        videos = view.findViewById(R.id.video_list);
        emptyView = view.findViewById(R.id.empty_view);

        categories.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        categories.setHasFixedSize(true);
        categories.setItemAnimator(null);

        // 垂直滚动的 LayoutManager
        videoLayoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false);
        videos.setLayoutManager(videoLayoutManager);
        videos.setHasFixedSize(true);
        videos.setItemAnimator(null);
        videos.setAdapter(videoAdapter);

        // 添加 SnapHelper 实现分页式滚动
        snapHelper = new PagerSnapHelper();
        // The list settles on a single item after each fling, and findSnapView later picks that
        // item for playback.
        snapHelper.attachToRecyclerView(videos);

        videoPlayManager = new VideoPlayManager(requireContext());
        videoPreloadManager = new VideoPreloadManager(requireContext());

        // 设置视频UI点击回调
        videoAdapter.setPlayCallback(this::onVideoClick);

        // 监听滚动停止事件，自动播放可见视频
        videos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    playCurrentVisibleItem();
                }
            }
        });

        // 加载分类
        UiExecutor.run(() -> repository.getCategories(requireContext()), result -> {
            // A null result, or one arriving after the fragment is detached, is ignored; with no
            // categories the feed loads the "全部" category.
            if (result == null || !isAdded()) {
                return;
            }
            categories.setAdapter(new CategoryAdapter(result, this::loadVideos));
            loadVideos(result.isEmpty() ? "全部" : result.get(0));
        });
        return view;
    }

    /**
     * 按分类加载首批视频。
     */
    private void loadVideos(String category) {
        // Paging state is reset before the request. Clearing loadingNextPage lets the new category
        // page even while an older next-page request is still pending.
        currentCategory = category;
        currentPage = 1;
        hasMore = true;
        loadingNextPage = false;
        if (videoPlayManager != null) {
            videoPlayManager.stopCurrent();
            videoPlayManager.resetUserPauses();
        }
        if (videoPreloadManager != null) {
            videoPreloadManager.cancelInvalidTasks();
        }
        UiExecutor.run(() -> repository.getVideos(requireContext(), category, currentPage, PAGE_SIZE), result -> {
            // A reply for a category that is no longer selected is dropped.
            if (result == null || !isAdded() || !category.equals(currentCategory)) {
                return;
            }
            videoAdapter.submit(result);
            bindEmptyState(result.isEmpty());
            hasMore = result.size() >= PAGE_SIZE;
            if (videos != null) {
                // The list returns to the top, and playback is posted so it runs after that scroll
                // is laid out and a snap view exists.
                videos.scrollToPosition(0);
                videos.post(this::playCurrentVisibleItem);
            }
        });
    }

    /**
     * 播放当前最接近屏幕中心的视频
     */
    private void playCurrentVisibleItem() {
        if (videos == null || snapHelper == null || videoLayoutManager == null || videoPlayManager == null) {
            return;
        }
        // Playback follows the snap target; a missing view, position or holder stops the current
        // video instead.
        View snapView = snapHelper.findSnapView(videoLayoutManager);
        if (snapView == null) {
            videoPlayManager.stopCurrent();
            return;
        }

        int position = videoLayoutManager.getPosition(snapView);
        if (position == RecyclerView.NO_POSITION) {
            videoPlayManager.stopCurrent();
            return;
        }

        // The holder is null when that position is not laid out, so the instanceof check fails and
        // playback stops.
        RecyclerView.ViewHolder holder = videos.findViewHolderForAdapterPosition(position);
        VideoItem item = videoAdapter.getItem(position);
        if (holder instanceof VideoViewHolder && item != null) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            videoPlayManager.play(item, position, videoHolder.playerView, videoHolder.cover, videoHolder.playIcon);
            preloadNextItems(position);
            return;
        }

        videoPlayManager.stopCurrent();
    }

    /**
     * Preloads the PRELOAD_COUNT items after the playing one, so from position 4 it preloads 5, 6
     * and 7, then pages near the end.
     */
    private void preloadNextItems(int currentPosition) {
        if (videoPreloadManager == null) {
            return;
        }
        videoPreloadManager.cancelInvalidTasks();
        for (int offset = 1; offset <= PRELOAD_COUNT; offset++) {
            VideoItem nextItem = videoAdapter.getItem(currentPosition + offset);
            if (nextItem != null) {
                videoPreloadManager.preloadCover(nextItem.cover);
                videoPreloadManager.preloadVideo(nextItem.videoUrl);
            }
        }
        // Requests the next page once five or fewer items remain from here. With 10 items,
        // position 5 gives 5 and asks; position 4 gives 6 and does not.
        if (videoAdapter.getItemCount() - currentPosition <= 5) {
            requestNextPage();
        }
    }

    private void requestNextPage() {
        // Skips when a request is running, the last page has been seen, or no category is chosen
        // yet.
        if (loadingNextPage || !hasMore || currentCategory == null) {
            return;
        }
        loadingNextPage = true;
        int targetPage = currentPage + 1;
        // Category and page are captured now, so the reply can be matched against the category
        // that is selected when it returns.
        String category = currentCategory;
        UiExecutor.run(() -> repository.getVideos(requireContext(), category, targetPage, PAGE_SIZE), result -> {
            // A page of a category that is no longer selected is dropped. The new category has
            // reset the paging state and may have its own request in flight.
            if (!category.equals(currentCategory)) {
                return;
            }
            // A null reply clears the flag without advancing, so a later settle retries the same
            // page.
            loadingNextPage = false;
            if (result == null || !isAdded()) {
                return;
            }
            if (result.isEmpty()) {
                hasMore = false;
                return;
            }
            currentPage = targetPage;
            hasMore = result.size() >= PAGE_SIZE;
            videoAdapter.append(result);
        });
    }

    /**
     * Swaps the list for the empty view, and stops playback when there is nothing to show.
     */
    private void bindEmptyState(boolean empty) {
        if (videos != null) {
            videos.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        if (empty && videoPlayManager != null) {
            videoPlayManager.stopCurrent();
        }
    }

    /**
     * 视频点击回调：切换播放/暂停
     */
    private void onVideoClick(int position) {
        if (videos == null || snapHelper == null || videoLayoutManager == null || videoPlayManager == null) {
            return;
        }

        // 检查是否是当前播放的视频
        View snapView = snapHelper.findSnapView(videoLayoutManager);
        // The tapped item counts as current only if it is the snap target, in which case a tap
        // toggles play and pause. Otherwise the list scrolls to it, and the idle listener starts
        // it once the scroll settles.
        int currentPosition = snapView == null ? RecyclerView.NO_POSITION : videoLayoutManager.getPosition(snapView);
        if (position == currentPosition) {
            // 是当前播放的视频，切换播放/暂停
            videoPlayManager.togglePlay();
        } else {
            // 不是当前播放的视频，先滚动到该位置
            videos.smoothScrollToPosition(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videos != null) {
            // Posted so the snap view is looked up after layout, which resumes the snapped video
            // when the fragment returns.
            videos.post(this::playCurrentVisibleItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 离开首页时停止播放
        if (videoPlayManager != null) {
            videoPlayManager.stopCurrent();
        }
    }

    /**
     * 在 Fragment 视图销毁时释放播放资源。
     */
    @Override
    public void onDestroyView() {
        // The managers are released and set to null, so a posted playCurrentVisibleItem or a later
        // load callback skips all playback work.
        if (videoPlayManager != null) {
            videoPlayManager.release();
        }
        if (videoPreloadManager != null) {
            videoPreloadManager.release();
        }
        videoPlayManager = null;
        videoPreloadManager = null;
        if (videos != null) {
            // The adapter outlives the view, so it lets go of the old list.
            videos.setAdapter(null);
        }
        videos = null;
        emptyView = null;
        videoLayoutManager = null;
        snapHelper = null;
        super.onDestroyView();
    }
}
