/*
 * Hosts the home screen's three swipeable pages (recommend, live and anime) in a ViewPager2, under
 * a row of three tabs and a search button. A tab click moves the pager, and the page-change
 * callback restyles the tabs. Clicks and swipes therefore both keep the highlighted tab in step
 * with the page.
 */
package com.example.caiyi.ui.home;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.example.caiyi.R;
import com.example.caiyi.base.BaseFragment;
import com.example.caiyi.ui.anime.AnimeFragment;
import com.example.caiyi.ui.live.LiveFragment;
import com.example.caiyi.ui.search.SearchActivity;
import com.example.caiyi.utils.InsetsUtils;

public class HomeFragment extends BaseFragment {

    private TextView recommendTab;
    private TextView liveTab;
    private TextView animeTab;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ViewPager2 pager = view.findViewById(R.id.home_pager);
        recommendTab = view.findViewById(R.id.tab_recommend);
        liveTab = view.findViewById(R.id.tab_live);
        animeTab = view.findViewById(R.id.tab_anime);
        InsetsUtils.applyTopInset(view.findViewById(R.id.home_top_bar));

        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Positions 1 and 2 map to live and anime; position 0, and any other position,
                // gives the recommend page.
                if (position == 1) {
                    return new LiveFragment();
                }
                if (position == 2) {
                    return new AnimeFragment();
                }
                return new RecommendFragment();
            }

            @Override
            public int getItemCount() {
                // Must match the three tabs and the positions handled in createFragment.
                return 3;
            }
        });
        recommendTab.setOnClickListener(v -> pager.setCurrentItem(0, true));
        liveTab.setOnClickListener(v -> pager.setCurrentItem(1, true));
        animeTab.setOnClickListener(v -> pager.setCurrentItem(2, true));
        view.findViewById(R.id.btn_search).setOnClickListener(v -> startActivity(new Intent(requireContext(), SearchActivity.class)));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateTabs(position);
            }
        });
        // Styles tab 0 at once so a tab is highlighted before any page-change event arrives.
        updateTabs(0);
        return view;
    }

    private void updateTabs(int position) {
        // The array order must match the pager positions, because index i is highlighted when it
        // equals the selected position.
        TextView[] tabs = new TextView[]{recommendTab, liveTab, animeTab};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(getResources().getColor(i == position ? R.color.color_text_main : R.color.color_text_second));
            tabs[i].setTypeface(Typeface.DEFAULT, i == position ? Typeface.BOLD : Typeface.NORMAL);
            // A resource of 0 clears the background of unselected tabs.
            tabs[i].setBackgroundResource(i == position ? R.drawable.bg_top_tab_selected : 0);
        }
    }
}
