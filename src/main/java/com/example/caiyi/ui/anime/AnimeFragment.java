/*
 * Builds the anime list tab. The list load is handed to UiExecutor.run with
 * repository.getAnimeList, and the result callback then fills the banner, the list or the empty
 * view. The banner is read from the repository only after the list result arrives.
 */
package com.example.caiyi.ui.anime;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.R;
import com.example.caiyi.adapter.AnimeAdapter;
import com.example.caiyi.base.BaseFragment;
import com.example.caiyi.model.AnimeItem;
import com.example.caiyi.network.UiExecutor;
import com.example.caiyi.repository.AnimeRepository;
import com.example.caiyi.utils.ImageLoader;

public class AnimeFragment extends BaseFragment {
    private final AnimeRepository repository = new AnimeRepository();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anime, container, false);
        RecyclerView list = view.findViewById(R.id.anime_list);
        View emptyView = view.findViewById(R.id.anime_empty);
        // The banner container is taken as the image's parent, so hiding it hides both the banner
        // image and its title together.
        View bannerView = (View) view.findViewById(R.id.anime_banner_image).getParent();
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setHasFixedSize(false);
        list.setItemAnimator(null);

        UiExecutor.run(() -> repository.getAnimeList(requireContext()), result -> {
            // The result is dropped when it is null or when the fragment is no longer added.
            // Otherwise the views and requireContext would be used after detachment.
            if (result == null || !isAdded()) {
                return;
            }
            AnimeItem banner = repository.getBanner();
            if (banner != null) {
                ((TextView) view.findViewById(R.id.anime_banner)).setText(banner.title);
                ImageLoader.rounded(view, banner.cover, view.findViewById(R.id.anime_banner_image));
            }
            // With no banner, the whole banner block is removed from the layout instead of showing
            // an empty card.
            bannerView.setVisibility(banner == null ? View.GONE : View.VISIBLE);
            // The list and the empty view are mutually exclusive: an empty result shows only the
            // empty view.
            list.setVisibility(result.isEmpty() ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
            // A new adapter is created for each result, rather than the existing one being
            // updated.
            list.setAdapter(new AnimeAdapter(result));
        });
        return view;
    }

    private int dp(float value){
        return (int)(value*getResources().getDisplayMetrics().density+0.5F);
    }
}
