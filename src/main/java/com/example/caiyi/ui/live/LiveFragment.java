/*
 * Builds the live screen from one list fetched through LiveRepository and splits it between a hot
 * grid and a recommended grid. Both grids are configured before the fetch. When the result
 * arrives, each grid gets its own LiveAdapter over a copied list. If a half is empty, its grid is
 * hidden and its placeholder view is shown instead.
 */
package com.example.caiyi.ui.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.adapter.LiveAdapter;
import com.example.caiyi.base.BaseFragment;
import com.example.caiyi.model.LiveItem;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.LiveRepository;
import com.example.caiyi.utils.ScreenUtils;
import com.example.caiyi.widget.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播列表页。使用两个 RecyclerView 分别渲染热门与更多直播卡片
 */
public class LiveFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_live, container, false);
        final RecyclerView hot = root.findViewById(R.id.live_hot_list);
        final RecyclerView recommend = root.findViewById(R.id.live_recommend_list);
        final View hotEmpty = root.findViewById(R.id.live_hot_empty);
        final View recommendEmpty = root.findViewById(R.id.live_recommend_empty);
        setupGrid(hot);
        setupGrid(recommend);
        UiExecutor.run(() -> new LiveRepository().getLiveList(requireContext()), liveList -> {
            // Drops the result when it is null or the fragment is no longer attached, so a late
            // result does not touch this fragment's views.
            if (liveList == null || !isAdded()) return;
            // 前 4 条作"热门"，剩余作"更多直播"；没有剩余时"更多直播"显示全部
            int split = Math.min(4, liveList.size());
            List<LiveItem> hotItems = new ArrayList<>(liveList.subList(0, split));
            // Examples: 6 items give hot items 0 to 3 and rest items 4 to 5; 3 items put all 3 in
            // both hot and rest; an empty list leaves both empty and shows both placeholders.
            List<LiveItem> rest = liveList.size() > split
                    ? liveList.subList(split, liveList.size())
                    : liveList;
            hot.setAdapter(new LiveAdapter(hotItems));
            // Both adapters get ArrayList copies, so neither holds a subList view that depends on
            // liveList.
            recommend.setAdapter(new LiveAdapter(new ArrayList<>(rest)));
            bindEmpty(hot, hotEmpty, hotItems.isEmpty());
            bindEmpty(recommend, recommendEmpty, rest.isEmpty());
        });
        return root;
    }

    /**
     * Makes exactly one of the grid and its placeholder visible.
     */
    private void bindEmpty(RecyclerView list, View emptyView, boolean empty) {
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void setupGrid(RecyclerView list) {
        list.setLayoutManager(new GridLayoutManager(requireContext(), ScreenUtils.liveSpanCount(requireContext())));
        list.setHasFixedSize(false);
        list.setItemAnimator(null);
        // 关闭列表自身的嵌套滚动，滚动交由外层容器处理
        list.setNestedScrollingEnabled(false);
        list.addItemDecoration(new GridSpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.card_gap)));
    }
}
