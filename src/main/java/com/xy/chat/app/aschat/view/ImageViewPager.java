/*
 * A ViewPager that adds no behaviour; its two constructors only pass their arguments through.
 */
package com.xy.chat.app.aschat.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 图片预览的翻页容器（布局中 vp_image 使用）。
 */
public class ImageViewPager extends ViewPager {

    public ImageViewPager(Context context) {
        super(context);
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
