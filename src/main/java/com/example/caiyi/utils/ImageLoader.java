/*
 * Wraps Glide loads that center-crop an image and then either round its corners or crop it to a
 * circle. The two rounded overloads read their radius from the radius_card dimension, while
 * roundedDp converts a caller-given dp radius to pixels. Each method starts one request into the
 * target view.
 */
package com.example.caiyi.utils;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.example.caiyi.R;

/** 圆角/圆形图片加载统一入口。 */
public final class ImageLoader {

    private ImageLoader() {}

    public static void rounded(View owner, String url, ImageView target) {
        int radius = owner.getResources().getDimensionPixelSize(R.dimen.radius_card);
        Glide.with(owner)
                .load(url)
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(radius)))
                .into(target);
    }

    /** 直接由 ImageView 取 Context 的便捷重载。 */
    public static void rounded(ImageView target, String url) {
        int radius = target.getResources().getDimensionPixelSize(R.dimen.radius_card);
        Glide.with(target)
                .load(url)
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(radius)))
                .into(target);
    }

    /** 自定义圆角 dp 值。 */
    public static void roundedDp(ImageView target, String url, int radiusDp) {
        float density = target.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 6dp at density
        // 2.75 is 16.5, plus 0.5 is 17.0, which gives 17px.
        int px = (int) (radiusDp * density + 0.5f);
        Glide.with(target)
                .load(url)
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(px)))
                .into(target);
    }

    /**
     * The owner view scopes the Glide request and may be a different view from the target.
     */
    public static void circle(View owner, String url, ImageView target) {
        Glide.with(owner)
                .load(url)
                .circleCrop()
                .into(target);
    }
}
