/*
 * Warms the video cache and the image cache ahead of playback without blocking the caller. Cover
 * images go to Glide's preload. Video URLs are queued on a single background thread, which copies
 * up to the first 2 MiB of each into the cache. Submitted tasks are tracked so
 * cancelInvalidTasks() can interrupt them, and release() also shuts the executor down.
 */
package com.example.caiyi.video;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class VideoPreloadManager {
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, the length set on each DataSpec so only the start of a
     * video is cached.
     */
    private static final long PRELOAD_VIDEO_BYTES = 2 * 1024 * 1024;

    private final Context appContext;
    private final CacheDataSource.Factory cacheDataSourceFactory;
    /**
     * The single thread runs preloads one after another, in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Future<?>> runningTasks = new ArrayList<>();

    public VideoPreloadManager(Context context) {
        appContext = context.getApplicationContext();
        cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(VideoCacheManager.getCache(appContext))
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(appContext))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    public void preloadCover(String coverUrl) {
        if (TextUtils.isEmpty(coverUrl)) {
            return;
        }
        Glide.with(appContext).load(coverUrl).preload();
    }

    public void preloadVideo(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
        // Failures inside the task are swallowed, so a preload error never reaches the caller.
        Future<?> task = executor.submit(() -> {
            CacheWriter cacheWriter = null;
            try {
                DataSpec dataSpec = new DataSpec.Builder()
                        .setUri(Uri.parse(videoUrl))
                        .setLength(PRELOAD_VIDEO_BYTES)
                        .build();
                cacheWriter = new CacheWriter(cacheDataSourceFactory.createDataSource(), dataSpec, null, null);
                cacheWriter.cache();
            } catch (Exception ignored) {
                // 缓存预热不影响正常播放链路。
            } finally {
                // The writer is cancelled in finally so that an interrupted or failed preload
                // stops writing.
                if (cacheWriter != null) {
                    cacheWriter.cancel();
                }
            }
        });
        synchronized (runningTasks) {
            runningTasks.add(task);
        }
    }

    /**
     * Every tracked task is cancelled with interruption, including ones already finished, and the
     * list is emptied. This list is the only place where tasks are removed.
     */
    public void cancelInvalidTasks() {
        synchronized (runningTasks) {
            for (Future<?> task : runningTasks) {
                task.cancel(true);
            }
            runningTasks.clear();
        }
    }

    public void release() {
        cancelInvalidTasks();
        executor.shutdownNow();
    }
}
