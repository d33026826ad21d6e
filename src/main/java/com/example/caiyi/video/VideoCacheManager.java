package com.example.caiyi.video;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The one video cache of the process, shared by every player and preloader. SimpleCache refuses a
 * second instance on the same folder, so it is created once and never released.
 */
public final class VideoCacheManager {
    private static final long MAX_CACHE_BYTES = 200L * 1024 * 1024;

    private static Cache cache;

    private VideoCacheManager() {
    }

    public static synchronized Cache getCache(Context context) {
        if (cache == null) {
            Context appContext = context.getApplicationContext();
            cache = new SimpleCache(new File(appContext.getCacheDir(), "video_cache"),
                    new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
                    new StandaloneDatabaseProvider(appContext));
        }
        return cache;
    }
}
