/*
 * Converts between Bitmap and Base64 text. bitmapToBase64 compresses to JPEG at quality 100 and
 * encodes without line breaks, and base64ToBitmap decodes the text and lets BitmapFactory rebuild
 * the image.
 */
package com.xy.chat.app.aschat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

//Bitmap转成Base64的String字符串
public class BitmapBase64Until {

    /**
     * A null bitmap, or an IOException while writing, gives null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // JPEG drops any alpha channel, so transparency does not survive the round trip.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    //Base64 转成Bitmap
    public static Bitmap base64ToBitmap(String base64Data) {
        // DEFAULT decoding also reads the NO_WRAP output above; BitmapFactory returns null for
        // bytes it can't decode as an image.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

}
