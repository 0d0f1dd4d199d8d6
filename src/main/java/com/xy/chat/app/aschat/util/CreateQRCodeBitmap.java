/*
 * Renders text as a QR code Bitmap with ZXing and can overlay a centred logo. createQRCodeBitmap
 * builds encode hints from the non-empty string options and gets a BitMatrix from QRCodeWriter. It
 * paints set modules color_black and clear ones color_white into an ARGB_8888 bitmap, then passes
 * that to addLogo when a logo is given. The one-argument overload uses 500x500, UTF-8, level "H",
 * margin "1" and no logo.
 */
package com.xy.chat.app.aschat.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 二维码生成工具类
 *
 */
public class CreateQRCodeBitmap {


    /**
     * 生成二维码bitmap
     *
     * @param content         二维码文本内容
     * @param width           二维码图片宽度    单位像素
     * @param height          二维码图片高度    单位像素
     * @param character_set   字符集/字符转码格式
     * @param error_correction 容错级别
     * @param margin          空白边距
     * @param color_black     默认黑色块颜色
     * @param color_white     默认白色块颜色
     * @param bitmap_logo     logo图片
     * @param proportion      logo所占比例
     * @return bitmap  生成的二维码bitmap
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height,
                                            String character_set, String error_correction, String margin,
                                            int color_black, int color_white, Bitmap bitmap_logo, float proportion) {

        //非空判断
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        //宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }

        try {
            /** 1.设置二维码相关配置*/
            Hashtable<EncodeHintType, String> hst = new Hashtable<>();

            //字符转码格式设置
            if (!TextUtils.isEmpty(character_set)) {
                hst.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            //容错级别设置
            if (!TextUtils.isEmpty(error_correction)) {
                // ZXing reads these string hints itself: the error-correction level by name such
                // as "H", and the margin as an integer count of quiet-zone modules.
                hst.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            }
            //空白边距设置
            if (!TextUtils.isEmpty(margin)) {
                hst.put(EncodeHintType.MARGIN, margin);
            }

            /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象*/
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hst);

            //创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值
            int[] pixels = new int[width * height];

            // Pixels are stored row by row at index y * width + x, so x=3, y=2 at width 500 is
            // index 1003.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        //该点对应的方格需要涂成黑色  默认是黑色
                        pixels[y * width + x] = color_black;
                    } else {
                        //白色
                        pixels[y * width + x] = color_white;
                    }

                }
            }

            /** 3.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,并返回Bitmap对象*/
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals the width because the rows in the array have no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            /** 4.将logo添加到二维码中*/
            if (bitmap_logo != null) {
                bitmap = CreateQRCodeBitmap.addLogo(bitmap, bitmap_logo, proportion);
            }

            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 生成二维码bitmap
     *
     * @param content   二维码文本内容
     * @return bitmap  生成的二维码bitmap
     */
    public static Bitmap createQRCodeBitmap(String content) {
        return CreateQRCodeBitmap.createQRCodeBitmap(content, 500, 500, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, null, 0.2f);
    }


    /**
     * 在二维码中间添加Logo图案
     */
    private static Bitmap addLogo(Bitmap qrBitmap, Bitmap logoBitmap, float proportion) {
        // Draws onto a new bitmap and returns it; the QR bitmap passed in is only read.
        if (qrBitmap == null) {
            return null;
        }

        if (logoBitmap == null) {
            return qrBitmap;
        }
        //传值不合法时采用默认的比例
        if (proportion < 0F || proportion > 1F) {
            // Ratios outside 0 to 1 fall back to 0.2; a ratio of 0 scales the logo to nothing.
            proportion = 0.2f;
        }

        int qrBitmapWidth = qrBitmap.getWidth();
        int qrBitmapHeight = qrBitmap.getHeight();

        int logoBitmapWidth = logoBitmap.getWidth();
        int logoBitmapHeight = logoBitmap.getHeight();

        // 创建画布
        Bitmap blankBitmap = Bitmap.createBitmap(qrBitmapWidth, qrBitmapHeight, Bitmap.Config.ARGB_8888);

        // The QR code is drawn first, then the canvas is scaled about the centre so the centred
        // logo spans proportion of the QR size on each axis. For example, a 100x100 logo on a
        // 500x500 code at 0.2 scales by 1.0 and covers the middle 100x100. The logo takes the QR
        // code's aspect ratio, not its own.
        Canvas canvas = new Canvas(blankBitmap);

        //画二维码
        canvas.drawBitmap(qrBitmap, 0, 0, null);

        //缩放比例,以二维码中心为基点
        canvas.scale(qrBitmapWidth * proportion / logoBitmapWidth, qrBitmapHeight * proportion / logoBitmapHeight,
                qrBitmapWidth / 2, qrBitmapHeight / 2);
        //画logo
        canvas.drawBitmap(logoBitmap, qrBitmapWidth / 2 - logoBitmapWidth / 2, qrBitmapHeight / 2 - logoBitmapHeight / 2, null);

        return blankBitmap;
    }


}
