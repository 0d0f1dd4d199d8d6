// Stand-in for QBadgeView (badge library, not served by a registry). It draws the badge text in a
// red circle on its target's overlay, at the target's top right corner moved in by the gravity
// offset; hide removes it.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

/**
 * Unlike the library's QBadgeView, a View that bindTarget puts with its target into a container in
 * the target's parent, this stub is a plain object that draws on the target's overlay and leaves
 * the view tree unchanged.
 */
public class QBadgeView {

    private final Context context;
    private final BadgeDrawable badge = new BadgeDrawable();
    private View target;
    private float offsetX;
    private float offsetY;
    private String text;

    private final View.OnLayoutChangeListener relayout = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            place();
        }
    };

    public QBadgeView(Context context) {
        this.context = context;
    }

    public QBadgeView setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? dp(offsetX) : offsetX;
        this.offsetY = isDpValue ? dp(offsetY) : offsetY;
        place();
        return this;
    }

    public QBadgeView bindTarget(View target) {
        if (this.target != target) {
            detach();
            this.target = target;
            if (target != null) {
                target.addOnLayoutChangeListener(relayout);
                if (text != null) {
                    target.getOverlay().add(badge);
                }
            }
        }
        place();
        return this;
    }

    public QBadgeView setBadgeText(String text) {
        boolean shown = this.text != null;
        this.text = text;
        if (target != null && !shown && text != null) {
            target.getOverlay().add(badge);
        }
        place();
        return this;
    }

    /**
     * The library animates the badge away when animate is true; this stub ignores the argument and
     * always removes it at once.
     */
    public void hide(boolean animate) {
        if (target != null) {
            target.getOverlay().remove(badge);
        }
        text = null;
    }

    private void detach() {
        if (target != null) {
            target.removeOnLayoutChangeListener(relayout);
            target.getOverlay().remove(badge);
        }
    }

    private void place() {
        if (target == null || text == null) {
            return;
        }
        badge.paint.setTextSize(dp(11));
        float height = dp(16);
        float width = Math.max(height, badge.paint.measureText(text) + dp(8));
        int right = Math.round(target.getWidth() - offsetX);
        int top = Math.round(offsetY);
        badge.setBounds(Math.round(right - width), top, right, Math.round(top + height));
        badge.invalidateSelf();
        target.invalidate();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private class BadgeDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            if (text == null) {
                return;
            }
            RectF box = new RectF(getBounds());
            paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
            canvas.drawRoundRect(box, box.height() / 2, box.height() / 2, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(text, box.centerX(), box.centerY() - (metrics.ascent + metrics.descent) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
