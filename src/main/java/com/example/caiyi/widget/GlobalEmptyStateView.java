/*
 * Builds a centered, padded vertical layout entirely in code, with an artwork image over a bold
 * title and a secondary subtitle. The constructors create the three child views once, and bind()
 * only swaps their content. Until bind() is called, the view shows the default empty-follow
 * artwork with no text.
 */
package com.example.caiyi.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.caiyi.R;

public class GlobalEmptyStateView extends LinearLayout {
    private final ImageView artworkView;
    private final TextView titleView;
    private final TextView subtitleView;

    public GlobalEmptyStateView(Context context) {
        this(context, null);
    }

    public GlobalEmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // All sizes go through dp(), so the padding, the 250x210 artwork box and the margins scale
        // with screen density.
        setPadding(dp(24), dp(24), dp(24), dp(24));

        artworkView = new ImageView(context);
        artworkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        artworkView.setAlpha(0.86f);
        artworkView.setImageResource(R.drawable.ic_empty_follow_state);
        LayoutParams artworkParams = new LayoutParams(dp(250), dp(210));
        addView(artworkView, artworkParams);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(context.getColor(R.color.color_text_main));
        // setTextSize with a single argument uses sp, so the title and subtitle sizes follow the
        // user's font scale.
        titleView.setTextSize(24);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        // Turning off font padding keeps the gaps between artwork, title and subtitle equal to the
        // set top margins.
        titleView.setIncludeFontPadding(false);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(28);
        addView(titleView, titleParams);

        subtitleView = new TextView(context);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTextColor(context.getColor(R.color.color_text_second));
        subtitleView.setTextSize(16);
        subtitleView.setIncludeFontPadding(false);
        LayoutParams subtitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(14);
        addView(subtitleView, subtitleParams);
    }

    public void bind(int artworkResId, String title, String subtitle) {
        artworkView.setImageResource(artworkResId);
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating.
     * Example: dp(14) at density 2.625 gives 36.75 + 0.5 = 37.25, which becomes 37 pixels.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
