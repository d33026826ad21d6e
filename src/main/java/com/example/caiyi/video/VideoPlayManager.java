/*
 * Drives one shared ExoPlayer for a scrolling list of video items, moving it between row views as
 * rows are bound, and reading media through a cache-backed data source. A caller binds a row with
 * play(), which saves the old item's progress, detaches its views and then loads the new item from
 * its saved position. The player listener then swaps the cover and pause icons as buffering and
 * ready states arrive. User pauses and saved positions are kept in two maps keyed by itemKey(), so
 * they survive rebinding until resetUserPauses() clears them.
 */
package com.example.caiyi.video;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.example.caiyi.model.VideoItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VideoPlayManager {
    private final ExoPlayer player;
    private final Set<String> userPausedItems = new HashSet<>();
    private final Map<String, Long> playbackPositions = new HashMap<>();
    private VideoItem currentItem;
    private PlayerView currentPlayerView;
    private ImageView currentCoverView;
    private ImageView currentPauseView;
    private int currentPosition = -1;
    private boolean currentReady;
    private boolean usingFallbackSource;

    /**
     * The cache factory takes its cache from VideoCacheManager, as the preload manager's does.
     * FLAG_IGNORE_CACHE_ON_ERROR makes a cache read failure fall back to the upstream source
     * instead of failing playback.
     */
    public VideoPlayManager(Context context) {
        Context appContext = context.getApplicationContext();
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(VideoCacheManager.getCache(appContext))
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(appContext))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(cacheDataSourceFactory))
                .build();
        // REPEAT_MODE_ONE loops the current item. The listener therefore sees READY again after
        // each rebuffer, and any later READY must respect a user pause.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    showCover();
                } else if (playbackState == Player.STATE_READY) {
                    currentReady = true;
                    // A READY can also follow buffering during playback. Checking the user-pause
                    // set here stops an item the user paused from resuming on its own.
                    if (isUserPaused(currentItem, currentPosition)) {
                        player.pause();
                        showPause();
                    } else {
                        hideCoverAndPause();
                        player.play();
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                handlePlaybackError();
            }
        });
    }

    public void play(VideoItem item, int position, PlayerView playerView, ImageView coverView, ImageView pauseView) {
        if (item == null || playerView == null || coverView == null || pauseView == null) {
            return;
        }
        // An item with an empty or missing URL is not loaded. The previous item is stopped and the
        // given row is left showing both its cover and pause icon.
        String source = playableSource(item.videoUrl);
        if (TextUtils.isEmpty(source)) {
            stopCurrent();
            coverView.setVisibility(View.VISIBLE);
            pauseView.setVisibility(View.VISIBLE);
            return;
        }
        // Rebinding the same item at the same position to the same view resumes without reloading,
        // so the buffer and position are kept. If it is not ready yet, the ready callback starts
        // playback instead.
        if (position == currentPosition && playerView == currentPlayerView
                && itemKey(item, position).equals(itemKey(currentItem, position))) {
            if (currentReady && !isUserPaused(item, position)) {
                hideCoverAndPause();
                player.play();
            }
            return;
        }
        // Progress is saved before the current fields are overwritten because
        // saveCurrentProgress() keys on currentItem and currentPosition. Doing it later would file
        // the old position under the new item.
        saveCurrentProgress();
        // The old row's view is unbound from the player before the new one is bound, so only one
        // PlayerView holds the player at a time.
        detachCurrent();
        currentItem = item;
        currentPosition = position;
        currentPlayerView = playerView;
        currentCoverView = coverView;
        currentPauseView = pauseView;
        currentReady = false;
        usingFallbackSource = TextUtils.equals("", source);
        playerView.setUseController(false);
        playerView.setPlayer(player);
        showCover();
        hidePause();
        // A returning item resumes where it was left. Example: an item saved at 4200 ms is
        // restarted at 4200 ms, while an item never seen starts at 0.
        long startPositionMs = savedProgress(item, position);
        player.setMediaItem(MediaItem.fromUri(source), startPositionMs);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    public void togglePlay() {
        // Toggling is ignored until the first READY, so a tap during initial buffering neither
        // pauses nor marks the item.
        if (currentItem == null || currentPosition < 0 || !currentReady) {
            return;
        }
        String key = itemKey(currentItem, currentPosition);
        if (player.isPlaying()) {
            // The pause is recorded before pausing, so a later READY, for example after the row is
            // rebound, keeps the item paused.
            userPausedItems.add(key);
            saveCurrentProgress();
            player.pause();
            showPause();
        } else {
            userPausedItems.remove(key);
            hideCoverAndPause();
            player.play();
        }
    }

    /**
     * Besides unbinding the player, this resets the state that play() compares against, so the
     * next play() always reloads even for the same item.
     */
    public void stopCurrent() {
        saveCurrentProgress();
        player.stop();
        player.clearMediaItems();
        detachCurrent();
        currentItem = null;
        currentPosition = -1;
        currentReady = false;
        usingFallbackSource = false;
    }

    /**
     * Both maps are cleared together, so after this every item starts from 0 and plays
     * automatically.
     */
    public void resetUserPauses() {
        userPausedItems.clear();
        playbackPositions.clear();
    }

    public void release() {
        stopCurrent();
        player.release();
    }

    /**
     * The cover and pause calls run while the fields still point at the old row, leaving that row
     * with its cover shown and pause icon hidden.
     */
    private void detachCurrent() {
        if (currentPlayerView != null) {
            currentPlayerView.setPlayer(null);
        }
        showCover();
        hidePause();
        currentPlayerView = null;
        currentCoverView = null;
        currentPauseView = null;
    }

    private void saveCurrentProgress() {
        if (currentItem == null || currentPosition < 0) {
            return;
        }
        long positionMs = player.getCurrentPosition();
        long durationMs = player.getDuration();
        // A position within 500 ms of the end is stored as 0, so a nearly finished item restarts
        // from the beginning. Example: with a duration of 10000 ms, 9600 ms is saved as 0 and 9400
        // ms is saved as is.
        if (durationMs > 0 && positionMs >= durationMs - 500) {
            positionMs = 0L;
        }
        playbackPositions.put(itemKey(currentItem, currentPosition), Math.max(0L, positionMs));
    }

    private long savedProgress(VideoItem item, int position) {
        Long positionMs = playbackPositions.get(itemKey(item, position));
        return positionMs == null ? 0L : Math.max(0L, positionMs);
    }

    private void handlePlaybackError() {
        if (currentItem == null) {
            return;
        }
        if (!usingFallbackSource && !TextUtils.isEmpty("")) {
            usingFallbackSource = true;
            currentReady = false;
            showCover();
            hidePause();
            player.setMediaItem(MediaItem.fromUri(""));
            player.prepare();
            player.setPlayWhenReady(true);
            return;
        }
        // When playback fails, the cover and pause icon are shown and the player is stopped, so
        // the row looks paused rather than frozen on a frame.
        showCover();
        showPause();
        player.stop();
    }

    private String playableSource(String source) {
        return TextUtils.isEmpty(source) ? "" : source;
    }

    private boolean isUserPaused(VideoItem item, int position) {
        return userPausedItems.contains(itemKey(item, position));
    }

    /**
     * Items without an id fall back to their list position. Example: an item with an empty id at
     * position 3 uses the key "3".
     */
    private String itemKey(VideoItem item, int position) {
        return item == null || TextUtils.isEmpty(item.id) ? String.valueOf(position) : item.id;
    }

    private void showCover() {
        if (currentCoverView != null) {
            currentCoverView.setVisibility(View.VISIBLE);
        }
    }

    private void hideCoverAndPause() {
        if (currentCoverView != null) {
            currentCoverView.setVisibility(View.GONE);
        }
        hidePause();
    }

    private void showPause() {
        if (currentPauseView != null) {
            currentPauseView.setVisibility(View.VISIBLE);
        }
    }

    private void hidePause() {
        if (currentPauseView != null) {
            currentPauseView.setVisibility(View.GONE);
        }
    }
}
