/*
 * Picks the live-list column count from the smallest screen width, a value that does not change
 * when the device rotates.
 */
package com.example.caiyi.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

/** 屏幕相关辅助类。 */
public final class ScreenUtils {

    private ScreenUtils() {}

    /** 直播列表列数：最小宽度 600dp 及以上为 3 列，否则 2 列。 */
    public static int liveSpanCount(@NonNull Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600 ? 3 : 2;
    }
}
