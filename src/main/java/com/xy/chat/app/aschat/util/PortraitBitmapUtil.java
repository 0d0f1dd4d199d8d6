package com.xy.chat.app.aschat.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.xy.chat.app.aschat.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 群头像: the members' avatars combined into one square grid (up to 3 x 3).
 */
public class PortraitBitmapUtil {

    //宫格图边长和间隔，单位：像素
    private static final int SIZE = 150;
    private static final int GAP = 4;

    /**
     * Decodes each avatar file; a missing or unreadable one becomes defaultAvatar, or the app's
     * user icon when that is null.
     */
    public static List<Bitmap> generateBitmapList(Activity activity, List<String> avatarPaths, Bitmap defaultAvatar) {
        if (defaultAvatar == null) {
            defaultAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_user);
        }
        List<Bitmap> bitmaps = new ArrayList<>();
        for (String path : avatarPaths) {
            Bitmap bitmap = StringUtils.isBlank(path) ? null : BitmapFactory.decodeFile(path);
            bitmaps.add(bitmap != null ? bitmap : defaultAvatar);
        }
        return bitmaps;
    }

    /**
     * One avatar fills the square, 2 to 4 sit in a 2 x 2 grid, more in a 3 x 3 grid; the rows are
     * centred vertically.
     */
    public static Bitmap getCombineBitmaps(List<Bitmap> bitmaps) {
        Bitmap result = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.rgb(0xDD, 0xDD, 0xDD));

        int count = Math.min(bitmaps.size(), 9);
        if (count == 0) {
            return result;
        }
        int columns = count == 1 ? 1 : (count <= 4 ? 2 : 3);
        int rows = (count + columns - 1) / columns;
        int cell = (SIZE - (columns + 1) * GAP) / columns;
        int top = (SIZE - rows * cell - (rows - 1) * GAP) / 2;
        for (int i = 0; i < count; i++) {
            int left = GAP + (i % columns) * (cell + GAP);
            int y = top + (i / columns) * (cell + GAP);
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, new Rect(left, y, left + cell, y + cell), null);
            }
        }
        return result;
    }
}
