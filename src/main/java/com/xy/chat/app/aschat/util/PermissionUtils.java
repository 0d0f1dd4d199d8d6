/*
 * Checks runtime permissions and, when one is missing, shows a TipsUtils dialog or raises a system
 * permission request. Most methods act on ApplicationContext.getCurrentActivity(), so a current
 * activity must exist when they run. The permission* methods and checkOverlayPermission return
 * true below Android 6 or when access is granted. Otherwise they show a dialog whose confirm
 * button opens a settings page, and return false at once, so the caller has to stop and check
 * again later. Request codes in use are 200 for runtime requests, 10000 for app settings and
 * PermissionOverlay for the overlay page.
 */
package com.xy.chat.app.aschat.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.xy.chat.app.aschat.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限申请
 */

public class PermissionUtils {

    /**
     * 悬浮窗权限设置页面的请求码
     */
    public static final int PermissionOverlay=10;


    /**
     * 检查权限
     * @param pmsn
     * @return
     */
    public static boolean checkIfPermissionGranted(String pmsn) {
        // checkCallingOrSelfPermission also counts a permission held by an IPC caller; here it is
        // called on the current activity.
        int i = ApplicationContext.getCurrentActivity().checkCallingOrSelfPermission(pmsn);
        return i == PackageManager.PERMISSION_GRANTED ? true : false;
    }

    /**
     * 请求权限
     * @param pmsn
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermission(String pmsn) {
        // Activity.requestPermissions exists only from Android 6, so callers must check the
        // version first. The request code 200 is the same one initGrant uses.
        ApplicationContext.getCurrentActivity().requestPermissions(new String[]{pmsn}, 200);
    }

    /**
     * 打开应用详情的系统设置页面
     * (非特殊应用可用)
     */
    public static void openSetting() {
        // This only opens the app's details page, where the user grants access by hand. The
        // outcome arrives in onActivityResult with request code 10000.
        Intent it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", ApplicationContext.getCurrentActivity().getPackageName(), null);
        it.setData(uri);
       ApplicationContext.getCurrentActivity().startActivityForResult(it,10000);
    }

    /**
     * 开启录音权限
     * @param activity
     * @return
     */
    public static boolean permissionRecord(final Activity activity){
        // Below Android 6 permissions are granted at install time, so this falls through to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkIfPermissionGranted(Manifest.permission.RECORD_AUDIO)){

                // No runtime request is made here. Confirming opens app settings and closes the
                // dialog, and cancelling only closes it.
                TipsUtils.tips(activity, false, "授权", "设置", "", "需要开启麦克风权限", new TipsListener() {
                    @Override
                    public void define() {
                        openSetting();
                        TipsUtils.destroy();
                    }
                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });

                // Returns while the dialog is still showing, so the recording path must not
                // continue on false.
                return false;
            }
        }

        return true;
    }

    /**
     * 相册权限
     * @return
     */
    public static boolean permissionAlbum(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkIfPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)){

                // This overload is called without an activity argument, unlike the recording and
                // overlay prompts.
                TipsUtils.tips(true, "用户授权", "", "", "相册功能需要开启存储权限", new TipsListener() {
                    @Override
                    public void define() {
                       openSetting();
                       TipsUtils.destroy();
                    }
                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });

                return false;
            }
        }

        return true;
    }

    /**
     * 扫码所需的相机权限
     * @return
     */
    public static boolean permissionScan(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkIfPermissionGranted(Manifest.permission.CAMERA)){

                TipsUtils.tips(true, "用户授权", "", "", "扫码功能需要开启相机权限", new TipsListener() {
                    @Override
                    public void define() {
                        openSetting();
                        TipsUtils.destroy();
                    }
                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });

                return false;
            }
        }
        return true;
    }

    /**
     * 开启相机权限
     * (相机, 存储权限)
     * @return
     */
    public static boolean permissionCamera(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A single dialog covers both cases, whether the camera or storage permission is the
            // one missing.
            if (!checkIfPermissionGranted(Manifest.permission.CAMERA)
                    || !checkIfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                TipsUtils.tips(true, "用户授权", "", "", "照相功能需要开启相机、存储权限", new TipsListener() {
                    @Override
                    public void define() {
                        openSetting();
                        TipsUtils.destroy();
                    }
                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });
                return false;
            }
        }

        return true;
    }

    /**
     * 开通授权，悬浮窗权限
     * @param activity
     * @return
     */
    public static boolean checkOverlayPermission(final Activity activity){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Drawing over other apps is governed by Settings.canDrawOverlays, not by the runtime
            // permission check used above.
            if (!Settings.canDrawOverlays(activity)){

                TipsUtils.tips(activity, true, "授权", "设置", null, "通话使用小窗口需要开启悬浮窗权限", new TipsListener() {
                    @Override
                    public void define() {
                        TipsUtils.destroy();
                        // The dialog is closed first, then the overlay settings page for this
                        // package opens. Its result comes back with request code
                        // PermissionOverlay.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        ApplicationContext.getCurrentActivity().startActivityForResult(intent,PermissionOverlay);
                    }
                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });

                return false;
            }
        }

        return true;
    }

    /**
     * 检查读写权限的权限
     * @return
     */
    public static boolean checkPhotoPermission(Context context, Activity activity, int what) {
        // Uses the given context and activity rather than the current activity, and shows no
        // dialog.
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            //此次是执行申请权限的操作
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    what);
            // Here true means a request was just launched, with the caller's what as request code,
            // and false means storage is already granted. This is the reverse of the other checks
            // in this class.
            return true;
        }
        return false;
    }

    /**
     * 未开启通知时提示用户前往设置开启
     * @param activity
     */
    public static void setPermissionNotification(final Activity activity){

        //Android 7.0及以上判断是否开启了通知
        if (Build.VERSION.SDK_INT>=24){
            //开启了通知 不需要请求权限
            NotificationManagerCompat manager = NotificationManagerCompat.from(activity);
            // Only runs on Android 7.0 and above, so older versions are never prompted about
            // notifications.
            boolean isOpened = manager.areNotificationsEnabled();
            if (isOpened==false) {

                TipsUtils.tips(activity, false, "授权", "设置", null, "开启通知能更好的接收好友消息", new TipsListener() {
                    @Override
                    public void define() {
                        TipsUtils.destroy();
                        Intent localIntent = new Intent();
                        //直接跳转到应用通知设置的代码：
                        localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        // Under the outer check this branch covers only API 24–25, which take the
                        // "app_package" and "app_uid" extras. API 26 and above use the provider
                        // extra keys instead.
                        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 25) {
                            localIntent.putExtra("app_package", activity.getPackageName());
                            localIntent.putExtra("app_uid", activity.getApplicationInfo().uid);

                        } else if (Build.VERSION.SDK_INT >= 26) {//8.0及以上
                            localIntent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                            localIntent.putExtra("android.provider.extra.CHANNEL_ID", activity.getApplicationInfo().uid);

                        }
                        activity.startActivity(localIntent);
                    }
                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });
            }
        }
    }

    /**
     * Static list, cleared and refilled on each initGrant call. It only decides whether a request
     * is needed.
     */
    private static List<String> mPermissionList = new ArrayList<>();


    //需要的权限数组
    private static String[]permissions={
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //申请权限
    public static void initGrant(){
        mPermissionList.clear();//清空没有通过的权限
        //逐个判断你要的权限是否已经通过
        if(Build.VERSION.SDK_INT>=23){

            for (int i = 0; i < permissions.length; i++) {

                // Every entry of permissions is checked against the current activity, and the ones
                // not granted are collected.
                if (ContextCompat.checkSelfPermission(ApplicationContext.getCurrentActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);//添加还未授予的权限
                }
            }
            //申请权限
            if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
                // Once any permission is missing, the whole permissions array is requested with
                // code 200, not only the entries collected in mPermissionList.
                ActivityCompat.requestPermissions(ApplicationContext.getCurrentActivity(), permissions, 200);
            }
        }

    }

}
