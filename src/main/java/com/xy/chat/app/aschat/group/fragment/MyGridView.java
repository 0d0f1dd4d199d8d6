package com.xy.chat.app.aschat.group.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView subclass whose only change is how it measures its height.
 */
@SuppressLint("AppCompatCustomView")
public class MyGridView extends GridView {
    public MyGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public MyGridView(Context context)
    {
        super(context);
    }
    public MyGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * The size is shifted right by two so it fits in the 30 low bits MeasureSpec uses for size and
     * does not spill into the mode bits.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Let the grid take as much height as it needs so it shows all rows inside a scrolling parent
        int expandSpec =MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
