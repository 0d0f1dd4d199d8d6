/*
 * Bitmap helpers for loading, downscaling, EXIF orientation correction and copying chat media into
 * the public Pictures folder. File decoding runs in two passes: a bounds-only pass reads the size,
 * then a sampled pass decodes the pixels. The createScaledBitmap overloads all end in the Bitmap
 * variant. rotate(String) writes a corrected PNG into the app cache through getPhotoFileName and
 * getPhoneRootPath, and both saveImage overloads copy a cached file, then broadcast a media scan
 * and show a toast. Several paths rely on ApplicationContext.getCurrentActivity() returning an
 * activity.
 */
package com.xy.chat.app.aschat.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.media.ExifInterface;
import android.view.Display;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/***
 * 图片操作工具
 */
public class ImageUtil {
    /***
     * 等比例缩放图片
     * @param path 要压缩的路径
     * @param width 要缩放的宽度
     * @param height 要缩放的高度
     * @return
     */
    public static Bitmap getimage(String path, int width, int height) {
        // The first pass only fills outWidth and outHeight, without allocating pixel memory.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        //Returns -1 if there is no known width or height
        int picWidth = opts.outWidth; // 获得图片的实际高和宽
        int picHeight = opts.outHeight;

        // 默认按宽度压缩
        if (picWidth > picHeight) {
            // For a landscape image the sample factor is the integer ratio of the wide side; e.g.
            // 4000x3000 with width 1000 gives 4, which the decoder may round down to a power of
            // two.
            if (picWidth > width) {
                opts.inSampleSize = picWidth / width;
            }
            // 按高度压缩
        } else if (picWidth < picHeight) {
            if (picHeight > height) {
                // Portrait images are sampled by height in the same way; e.g. 3000x4000 with
                // height 1000 gives 4.
                opts.inSampleSize = picHeight / height;
            }
            // 宽高相等不压缩
        } else {
            opts.inSampleSize = 1;
        }
        // 如果没有指定宽度,高度或获取到的尺寸小于指定大小,则不进行压缩
        if (opts.inSampleSize <= 0) {
            // The factor is still 0 when the image already fits, so it is forced to 1 and the
            // image decodes at full size; when bounds could not be read, both sides are -1 and the
            // equal branch already sets 1.
            opts.inSampleSize = 1;
        }

        // The second pass decodes the real pixels and returns null if the file cannot be decoded.
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * 将Bitmap转化为Bytes数组【压缩率：100】
     * @param bitmap
     * @return
     */
    public static byte[] fromBitmapToBytes(Bitmap bitmap){
        if(bitmap==null){
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100 keeps the most detail but drops any alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 从Bytes数组转化为Bitmap
     * @param bytes
     * @return
     */
    public static Bitmap fromBytesToBitmap(byte[] bytes){
        // Returns null when the bytes are not a decodable image, and the byte[] overload below
        // relies on that.
        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bm;
    }

    /**
     * 根据最大高宽对大图片进行缩放【以期实现快速加载】
     * @param bytes
     * @param maxWidth
     * @param maxHeight
     * @return
     */
    public static Bitmap createScaledBitmap(byte[] bytes,int maxWidth,int maxHeight){
        Bitmap bitmap = fromBytesToBitmap(bytes);
        if(bitmap==null){
            return null;
        }
        return createScaledBitmap(bitmap,maxWidth,maxHeight);
    }
    public static Bitmap createScaledBitmap(String bitmapPath,int maxWidth,int maxHeight){
        // A file is first decoded at a coarse sample size and then scaled exactly to the limits.
        Bitmap bitmap=getimage(bitmapPath,maxWidth, maxHeight);
        if(bitmap==null){
            return null;
        }
        return createScaledBitmap(bitmap,maxWidth,maxHeight);
    }
    public static Bitmap createScaledBitmap(Bitmap bitmap,int maxWidth,int maxHeight){
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int tw=0;//宽度缩减量
        int th=0;//高度缩减量
        float rate=0;
        // For an image wider than tall, the width is cut to maxWidth and the height is cut by the
        // same proportion; e.g. 2000x1000 with maxWidth 800 gives tw=1200, rate=2, th=600, so the
        // result is 800x400.
        if(w>h){
            if(w>maxWidth){
                tw=w-maxWidth;//宽度缩减量
                rate=(float)w/(float)h;//宽高比例
                th=(int)(tw/rate);//高度缩减量
            }
        }else{
            // Square and portrait images are limited by height instead; e.g. 1000x1000 with
            // maxHeight 500 becomes 500x500, and an image already inside the limit keeps tw=th=0
            // and its size.
            if(h>maxHeight){
                th=h-maxHeight;//高度缩减量
                rate=(float)h/(float)w;//高宽比例
                tw=(int)(th/rate);//宽度缩减量
            }
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, tw<w?w-tw:w, th<h?h-th:h, true);
        return bitmap;
    }

    /**
     * Turns the given bitmap upright using the EXIF orientation of the file at imgPath; a blank
     * path or a null bitmap throws at once.
     */
    public static Bitmap rotate(String imgPath,Bitmap bitmap){
        if(StringUtils.isBlank(imgPath)){
            throw new IllegalArgumentException("imgPath==null");
        }
        if(bitmap==null){
            throw new IllegalArgumentException("bitmap==null");
        }
        ExifInterface exif = null;
        // The default of -1 stays for orientations outside the four cases, such as mirrored ones,
        // so those images are returned without rotation.
        int degree = -1;
        try {
            exif = new ExifInterface(imgPath);
            //获取图片的旋转角度，有的图片本身带有旋转信息的，
            // 我们在加载这样的图片时需要把图片纠正过来
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (ori){
                case ExifInterface.ORIENTATION_NORMAL:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
            //修正图片的旋转角度，设置其不旋转
            if(degree>0){
                // A rotated copy is returned, and the bitmap passed in is not recycled here.
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            // If the EXIF data cannot be read, the bitmap is returned unrotated.
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns 90, 180 or 270 for the matching EXIF orientation, and 0 for anything else, including
     * unreadable files.
     */
    public static int getRotateDegree(String imgPath){
        ExifInterface exif = null;
        int degree = 0;
        try {
            exif = new ExifInterface(imgPath);
            //获取图片的旋转角度，有的图片本身带有旋转信息的，
            // 我们在加载这样的图片时需要把图片纠正过来
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (ori){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Returns the same path when no rotation is needed; otherwise it writes an upright PNG copy
     * and returns that new path, or null if writing failed.
     */
    public static String rotate(String imagePath){
        ExifInterface exif = null;
        int degree = 0;
        try {
            exif = new ExifInterface(imagePath);
            //获取图片的旋转角度，有的图片本身带有旋转信息的，
            // 我们在加载这样的图片时需要把图片纠正过来
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (ori){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String targetPhotoPath = null;

        if(degree==0){//不需要进行旋转
            targetPhotoPath = imagePath;
        }else{//需要进行旋转
            //------------首先根据原路径生成图片（按一定比例进行压缩）-------------------
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            int imgWidth = options.outWidth;
            int imgHeight = options.outHeight;
            // The sample factor is taken from the current activity's screen size; e.g. a 4000x3000
            // photo on a 1080-wide screen gives 3.
            Display defaultDisplay = ApplicationContext.getCurrentActivity().getWindowManager().getDefaultDisplay();
            int width = defaultDisplay.getWidth();
            int height = defaultDisplay.getHeight();
            options.inSampleSize = 1;
            if (imgWidth > imgHeight) {
                if (imgWidth > width) {
                    options.inSampleSize = imgWidth / width;
                }
            } else {
                if (imgHeight > height) {
                    options.inSampleSize = imgHeight / height;
                }
            }
            //最终生成图片
            options.inJustDecodeBounds = false;
            Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath, options);

            //-----------然后再根据角度对图片是否进行旋转---------------------------------
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            Bitmap rotatedBitmap=null;
            try{
                // If memory runs out for the rotated copy, the error is swallowed and the
                // unrotated bitmap is saved instead.
                rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                        originalBitmap.getHeight(), matrix, true);
            }catch(OutOfMemoryError error){//防止生成bitmap时内存溢出
            }

            if(rotatedBitmap==null){
                rotatedBitmap=originalBitmap;
            }
            // The original is recycled only when a separate rotated copy exists, so the bitmap
            // about to be written stays usable.
            if(originalBitmap!=rotatedBitmap){//原始bitmap和新bitmap不一致，说明经过了旋转，故而回收原始bitmap
                originalBitmap.recycle();
            }

            //-------------------------保存到本地再返回----------------------------
            targetPhotoPath = getPhotoFileName();
            FileOutputStream fileOut = null;
            try {
                // The file name has one-second resolution, so two rotations within the same second
                // write to the same path.
                fileOut = new FileOutputStream(targetPhotoPath);
                // PNG is lossless, so the quality argument has no effect here.
                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
            } catch (Exception e) {
                e.printStackTrace();

                targetPhotoPath = null;
            } finally {
                try {
                    if (fileOut != null) {
                        fileOut.close();
                    }
                    if (rotatedBitmap != null) {
                        // The bitmap is freed once it is written, leaving only the file for the
                        // caller.
                        rotatedBitmap.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return targetPhotoPath;
    }

    public static String getPhotoFileName() {
        File file = new File(ImageUtil.getPhoneRootPath() + "/android");
        if (!file.exists()) {
            file.mkdirs();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        // Produces <cache root>/android/<yyyyMMddHHmmss>.png, creating the folder first if it does
        // not exist.
        String fileName = "/" + dateFormat.format(date) + ".png";

        return file + fileName;
    }

    /**
     * 获取缓存根路径
     *
     * @return
     */
    private static String getPhoneRootPath() {
        // 判断是否存在sd卡
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        // The internal cache dir is used only when external storage is both unmounted and
        // removable; every other case uses the external cache dir.
        if (!sdCardExist
                && Environment.isExternalStorageRemovable()) {// 如果不存在,使用手机缓存目录
            return ApplicationContext.getCurrentActivity().getCacheDir().getPath();
        } else {
            return ApplicationContext.getCurrentActivity().getExternalCacheDir().getPath();
        }
    }

    /***
     * 将缓存于私密目录的附件转存到系统相册
     */
    public static void saveImage(long messageId, Activity activity) {
        // Copies the media of a stored message into the public Pictures folder; ids of zero or
        // below throw.
        if(messageId<=0){
            throw new IllegalArgumentException("参数id<=0");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later the method returns without saving whenever
            // checkPhotoPermission returns true for request code 1.
            if(PermissionUtils.checkPhotoPermission(activity,activity,1)){
                return;
            }
        }

        InputStream is=null;
        OutputStream os=null;
        /*变量*/
        String fileName="";
        String fileSavePath="";//文件路径
        File targetFile=null;//目标文件
        try{//保存（将私密目录的图片保存到系统相册）
            // An unknown message id returns silently, with no toast.
            Message message = Manager.getInstance().getMessageDao().getById(messageId);
            if(message==null){
                return;
            }

            File systemDcimFolderFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);//系统相册路径
            String filePath = message.getFilePath();
            // Types 3 and 6 are handled as images; every other type is handled as a video.
            if(message.getType()==3||message.getType()==6){//如果是图片
                if(!StringUtils.isBlank(filePath)){
                    fileSavePath=filePath;
                }else{
                    // With no local file path, the source is the "-small" thumbnail named after
                    // storagePath in the message's JSON content, looked up in the picture storage
                    // dir.
                    String imageContent=message.getContent();
                    JSONObject jsonObject = JSONObject.parseObject(imageContent);
                    String path = jsonObject.getString("storagePath");
                    path=FileUtils.assembleFileName(path,"-small");//缩略图
                    fileName=path.substring(path.lastIndexOf("/")+1,path.length());//文件简名
                    fileSavePath = FileUtils.getPictureStoragePath()+File.separator+fileName;//附件缓存路径
                }

                // The copy is named by the current time in milliseconds so repeated saves do not
                // overwrite each other; videos go to the Pictures folder as well.
                fileName=System.currentTimeMillis()+".jpg";//设置文件名
                targetFile=new File(systemDcimFolderFile, fileName);
            }else{//如果是视频
                if(!StringUtils.isBlank(filePath)){
                    fileSavePath=filePath;
                }else{
                    TipsUtils.showToast(activity, "视频未播放无法保存", Toast.LENGTH_LONG);
                    return;
                }
                fileName=System.currentTimeMillis()+".mp4";//设置文件名
                targetFile=new File(systemDcimFolderFile, fileName);
            }

            is = new FileInputStream(fileSavePath);
            os = new FileOutputStream(targetFile);
            IOUtils.copy(is, os);
        }catch(Exception e){
            // Any failure while looking up, opening or copying returns early, so no scan broadcast
            // or success toast is sent.
            e.printStackTrace();
            return;
        }finally{
            if(is!=null){
                try{
                    is.close();
                }catch(Exception e){
                }
            }
            if(os!=null){
                try{
                    os.close();
                }catch(Exception e){
                }
            }
        }

        // This is reached only after a successful copy, so targetFile is set; the broadcast asks
        // the media scanner to index the new file so the gallery shows it.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + targetFile.getAbsolutePath())));

        TipsUtils.showToast(activity, "已保存到系统相册", Toast.LENGTH_LONG);
    }

    /**
     * Same copy as the message-id overload, but the source is found from a JSON media string with
     * a storagePath field and an explicit type.
     */
    public static void saveImage(String media, int type, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(PermissionUtils.checkPhotoPermission(activity,activity,1)){
                return;
            }
        }

        InputStream is=null;
        OutputStream os=null;

        File targetFile=null;
        try{
            File systemDcimFolderFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);//系统相册路径
            JSONObject jsonObject = JSONObject.parseObject(media);
            String path = jsonObject.getString("storagePath");
            // The simple file name is the part after the last '/', e.g. "a/b/c.jpg" gives "c.jpg".
            String fileName=path.substring(path.lastIndexOf("/")+1,path.length());//文件简名
            String fileSavePath ="";//文件路径

            if(type==3||type==6){//如果是图片
                // the favourite's detail downloads the original picture under this name
                fileSavePath = FileUtils.getPictureStoragePath()+File.separator+"origin-"+fileName;//附件缓存路径

                fileName=System.currentTimeMillis()+".jpg";//设置文件名
                targetFile=new File(systemDcimFolderFile, fileName);
            }else{//如果是视频
                fileSavePath = FileUtils.getVideoStoragePath()+File.separator+fileName;//附件缓存路径
                // Only videos are checked for existence first; a missing image file fails when it
                // is opened below and returns silently.
                if(!new File(fileSavePath).exists()){
                    TipsUtils.showToast(activity, "视频未下载无法保存", Toast.LENGTH_LONG);
                    return;
                }

                fileName=System.currentTimeMillis()+".mp4";//设置文件名
                targetFile=new File(systemDcimFolderFile, fileName);
            }

            is = new FileInputStream(fileSavePath);
            os = new FileOutputStream(targetFile);
            // Streams the cached file byte for byte into the public copy; both streams are closed
            // in finally whether or not the copy worked.
            IOUtils.copy(is, os);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }finally{
            if(is!=null){
                try{
                    is.close();
                }catch(Exception e){
                }
            }
            if(os!=null){
                try{
                    os.close();
                }catch(Exception e){
                }
            }
        }
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + targetFile.getAbsolutePath())));

        TipsUtils.showToast(activity, "已保存到系统相册", Toast.LENGTH_LONG);
    }

    /**
     * 缩放图片
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth ,int newHeight){
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        // Width and height are scaled independently, so the aspect ratio is not kept; e.g. 200x100
        // to 100x100 uses factors 0.5 and 1.0.
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return newbm;
    }
}
