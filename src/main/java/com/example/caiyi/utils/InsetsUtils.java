/*
 * Pads a view by the status-bar or navigation-bar inset every time window insets are applied. When
 * the view has a fixed positive layout height, that height grows by the same amount. Padding and
 * height are captured once, when the listener is installed, so repeated inset passes add the
 * current inset to the original values instead of stacking.
 */
package com.example.caiyi.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** 统一处理状态栏/底部导航栏 inset。 */
public final class InsetsUtils {

    private InsetsUtils() {}

    /** 顶部留出状态栏高度，并在固定高度时同步增高。 */
    public static void applyTopInset(@NonNull View view) {
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();
        // A null LayoutParams is recorded as 0, and so is any non-positive height such as
        // MATCH_PARENT (-1) or WRAP_CONTENT (-2); growHeight then leaves the height alone.
        final int initialHeight = view.getLayoutParams() == null ? 0 : view.getLayoutParams().height;
        ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            target.setPadding(paddingLeft, paddingTop + bars.top, paddingRight, paddingBottom);
            growHeight(target, initialHeight, bars.top);
            // The insets are returned as received, not consumed.
            return insets;
        });
    }

    /** 底部留出导航栏高度，并在固定高度时同步增高。 */
    public static void applyBottomInset(@NonNull View view) {
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();
        final int initialHeight = view.getLayoutParams() == null ? 0 : view.getLayoutParams().height;
        ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            target.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + bars.bottom);
            growHeight(target, initialHeight, bars.bottom);
            return insets;
        });
    }

    /**
     * Example: a 56px toolbar with a 24px status bar becomes 80px. Because each pass starts from
     * initialHeight, the height is always initialHeight plus the latest inset.
     */
    private static void growHeight(@NonNull View target, int initialHeight, int px) {
        if (initialHeight <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = target.getLayoutParams();
        params.height = initialHeight + px;
        target.setLayoutParams(params);
    }
}
