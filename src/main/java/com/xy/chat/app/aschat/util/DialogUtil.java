package com.xy.chat.app.aschat.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 自定义内容的弹窗：以给定的视图为内容、给定的样式为主题。
 * A width and height above 0 (pixels) size the window; 0 keeps the theme's size.
 */
public class DialogUtil extends Dialog {

    public DialogUtil(Context context, int width, int height, View content, int themeResId) {
        super(context, themeResId);
        setContentView(content);
        if (width > 0 && height > 0) {
            getWindow().setLayout(width, height);
        }
    }
}
