// Stand-in for happy-bubble's BubbleLayout (library not served by a registry): a frame that draws
// a rounded bubble in its colour, with a pointer ("look") on the side towards the clicked view.
package com.xujiaji.happybubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float radius;
    private int lookLength;
    private int lookWidth;
    /** True when the pointer is on the top edge (bubble below the view). */
    private boolean lookUp;
    /** Centre of the pointer, in this layout's x coordinates; negative means the middle. */
    private float lookX = -1;

    public BubbleLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        radius = 8 * density;
        lookLength = Math.round(12 * density);
        lookWidth = Math.round(16 * density);
        paint.setColor(Color.WHITE);
        applyPadding();
    }

    public void setBubbleColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setLookLength(int length) {
        lookLength = length;
        applyPadding();
    }

    public void setLookWidth(int width) {
        lookWidth = width;
        invalidate();
    }

    void setLook(boolean up, float x) {
        lookUp = up;
        lookX = x;
        applyPadding();
    }

    private void applyPadding() {
        int pad = Math.round(radius / 2);
        setPadding(pad, pad + (lookUp ? lookLength : 0), pad, pad + (lookUp ? 0 : lookLength));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        RectF body = new RectF(0, lookUp ? lookLength : 0, w, lookUp ? h : h - lookLength);
        float x = lookX < 0 ? w / 2 : Math.max(radius + lookWidth / 2f, Math.min(w - radius - lookWidth / 2f, lookX));
        path.reset();
        path.addRoundRect(body, radius, radius, Path.Direction.CW);
        if (lookUp) {
            path.moveTo(x - lookWidth / 2f, body.top);
            path.lineTo(x, 0);
            path.lineTo(x + lookWidth / 2f, body.top);
        } else {
            path.moveTo(x - lookWidth / 2f, body.bottom);
            path.lineTo(x, h);
            path.lineTo(x + lookWidth / 2f, body.bottom);
        }
        path.close();
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }
}
