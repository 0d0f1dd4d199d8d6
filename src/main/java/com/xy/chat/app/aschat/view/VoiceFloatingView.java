/*
 * Shows a round, green "in call" bubble in a system overlay window that can be dragged and reports
 * taps. The constructor fixes the window parameters. show and dismiss add and remove the view
 * through the WindowManager, and a flag makes repeated calls do nothing. onTouchEvent moves the
 * window once the finger passes the touch slop and treats a release without a drag as a click,
 * which posts ClickFloatViewEvent.
 */
package com.xy.chat.app.aschat.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.xy.chat.app.aschat.tonghua.event.ClickFloatViewEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 通话悬浮框：通话界面退到后台时浮在其他界面之上的圆形气泡，可拖动；
 * 点击发布ClickFloatViewEvent（由FloatWindowService回到通话界面）。
 */
public class VoiceFloatingView extends TextView {

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final int touchSlop;
    private boolean showing;
    /**
     * These hold the finger and window positions captured at ACTION_DOWN; each move is applied as
     * an offset from them, not step by step.
     */
    private float downRawX, downRawY;
    private int downX, downY;
    private boolean dragged;

    public VoiceFloatingView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // This converts 64 dp to pixels, so at density 3 the bubble is 192 px square.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        setText("通话中");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.rgb(0x2E, 0x9E, 0x5B));
        setBackground(background);

        // Android O and later do not allow TYPE_PHONE for app overlays, so those versions use
        // TYPE_APPLICATION_OVERLAY.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Because the window is not focusable, key input still goes to the app underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.START;
        params.width = size;
        params.height = size;
        // The bubble starts at the right edge, a quarter of the screen height down.
        params.x = getResources().getDisplayMetrics().widthPixels - size;
        params.y = getResources().getDisplayMetrics().heightPixels / 4;
    }

    public void show() {
        if (!showing) {
            windowManager.addView(this, params);
            showing = true;
        }
    }

    public void dismiss() {
        if (showing) {
            windowManager.removeView(this);
            showing = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Once the finger passes the slop, dragging stays on for the rest of the gesture.
                // A 5 px jitter under a slop of 8 moves nothing and still counts as a click.
                if (dragged || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragged = true;
                    params.x = downX + (int) dx;
                    params.y = downY + (int) dy;
                    // Only a window that has been added can have its layout updated.
                    if (showing) windowManager.updateViewLayout(this, params);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        EventBus.getDefault().post(new ClickFloatViewEvent());
        return true;
    }
}
