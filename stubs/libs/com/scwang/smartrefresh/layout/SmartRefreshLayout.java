// Stand-in for SmartRefreshLayout 1.x (library not served by a registry), the view that layouts
// name for their refreshLayout. It hosts its child; pulling the child down past TRIGGER_DP while
// it is scrolled to the top calls the refresh listener, and pushing it up at the bottom calls the
// load-more listener. The child stays moved aside, with a line of text in the gap, until
// finishRefresh / finishLoadMore end that state.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int TRIGGER_DP = 60;
    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;

    private final int touchSlop;
    private final float trigger;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private int state = IDLE;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        trigger = TRIGGER_DP * density;
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        finishLater(REFRESHING, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore(int delayed) {
        finishLater(LOADING, delayed);
        return this;
    }

    /**
     * The success flag is ignored here; the library shows a failed load for false, while this stub
     * ends the loading the same way either way.
     */
    @Override
    public RefreshLayout finishLoadMore(boolean success) {
        finishLater(LOADING, 0);
        return this;
    }

    private void finishLater(final int which, int delayed) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == which) {
                    state = IDLE;
                    offset(0);
                }
            }
        }, Math.max(0, delayed));
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void offset(float y) {
        View child = content();
        if (child != null) {
            child.setTranslationY(y);
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View child = content();
        if (child == null || state != IDLE) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                return (dy > touchSlop && refreshListener != null && !child.canScrollVertically(-1))
                        || (dy < -touchSlop && loadMoreListener != null && !child.canScrollVertically(1));
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state != IDLE) {
            return false;
        }
        float dy = (event.getY() - downY) / 2;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                offset(dy > 0 && refreshListener != null || dy < 0 && loadMoreListener != null ? dy : 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                if (up && dy >= trigger && refreshListener != null) {
                    state = REFRESHING;
                    offset(trigger);
                    refreshListener.onRefresh(this);
                } else if (up && -dy >= trigger && loadMoreListener != null) {
                    state = LOADING;
                    offset(-trigger);
                    loadMoreListener.onLoadMore(this);
                } else {
                    offset(0);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View child = content();
        if (child == null || child.getTranslationY() == 0) {
            return;
        }
        float y = child.getTranslationY();
        String text = state == REFRESHING ? "正在刷新..." : state == LOADING ? "正在加载..."
                : y > 0 ? (y >= trigger ? "释放立即刷新" : "下拉可以刷新") : (-y >= trigger ? "释放立即加载" : "上拉加载更多");
        float baseline = y > 0 ? y / 2 : getHeight() + y / 2;
        canvas.drawText(text, getWidth() / 2f, baseline - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
