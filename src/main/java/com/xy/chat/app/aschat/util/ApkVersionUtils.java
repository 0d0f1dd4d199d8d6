/*
 * Checks a server for a newer app version, downloads the matching APK into a cache folder and
 * opens the system installer. forceRenew and checkRenew both post to the gateway's
 * getCurrentVersion endpoint, store the reply in the shared packVersion field and compare it part
 * by part with the installed versionName. When an update is chosen, permissionToInstall may first
 * send the user to the unknown-sources settings on Android 8.0+, otherwise it runs downloadApk on
 * a background thread. When the download is complete, message 2 goes to mUpdateProgressHandler,
 * which runs installAPK. The static isRenewIng flag keeps forceRenew from starting again while an
 * update is under way, and every file step needs packVersion to be set first.
 */
package com.xy.chat.app.aschat.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.config.GatewayConfig;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ApkVersionUtils {
    /**
     * Set true once forceRenew decides to update; cleared on its early returns, on cancel, on a
     * download failure and at the end of installAPK. Only forceRenew reads it; checkRenew neither
     * reads nor sets it.
     */
    public static boolean isRenewIng;//是否在更新中
    /**
     * Filled once by the static block with a cache directory plus "/apk"; every downloaded APK
     * sits directly inside it.
     */
    private static String mSavePath;//文件保存路径
    /**
     * Latest version string from the server, written by both check methods and reused as the
     * download name, the local file name and the toast text.
     */
    private static String packVersion;
    /**
     * Request code for the unknown-sources settings screen opened by startActivityForResult, so
     * the activity's result handler can tell this request apart.
     */
    public static int haveInstallPermissionCode = 100;

    static {
        // Runs when the class is first used, so a current activity must already exist. External
        // cache is chosen when storage is mounted or not removable, otherwise internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            mSavePath = ApplicationContext.getCurrentActivity().getExternalCacheDir().getPath();
        } else {
            mSavePath = ApplicationContext.getCurrentActivity().getCacheDir().getPath();
        }
        mSavePath = mSavePath + "/apk";
    }

    /**
     * 获取当前版本
     */
    public static String getCurrentVersion() {
        PackageInfo pi = null;
        try {
            // Reads versionName of this app's own package; that string is what both check methods
            // split on dots.
            pi = ApplicationContext.getCurrentActivity().getApplicationContext().getPackageManager()
                    .getPackageInfo(ApplicationContext.getCurrentActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi.versionName;
    }

    /**
     * 强制更新
     */
    public static void forceRenew() {
        //0.已有更新进度，不在检查更新
        if (isRenewIng) {
            return;
        }
        //1.获取服务器最新的版本号
        StringBuilder sb = new StringBuilder();
        // The base address comes from the official gateway's currently available URL.
        sb.append(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_OFFICIAL));
        sb.append("/api/v1/os/apk/getCurrentVersion");
        // Posts asynchronously with no body and the stored token; the success callback makes the
        // whole decision and the failure callback ignores errors.
        RestClient.getInstance().postAsyn(sb.toString(), null, MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()), new CallbackSuccess() {

            @Override
            public void callback(JSONObject jsonObject) throws Exception {
                //获取服务器打包版本号
                packVersion = jsonObject.getString("data");
                //获取当前版本
                String currentVersion = ApkVersionUtils.getCurrentVersion();
                //空值不走后续
                if (StringUtils.isBlank(packVersion) || StringUtils.isBlank(currentVersion)) {
                    // The flag is cleared on each early return so a later call can check again.
                    isRenewIng = false;
                    return;
                }
                //上次检查过的版本
                String beforeVersion = MySharedPreferences.getValue(ApplicationContext.getCurrentActivity(), "apkVersion");
                //相同版本不用重复检查
                if (!StringUtils.isBlank(beforeVersion) && beforeVersion.equals(packVersion)) {
                    isRenewIng = false;
                    return;
                } else {
                    // The server version is remembered before any comparison, so forceRenew
                    // prompts at most once per server version, even if the user cancels or the
                    // download fails.
                    MySharedPreferences.setValue(ApplicationContext.getCurrentActivity(), "apkVersion", packVersion);
                }
                //校验
                String[] packVersionStr = packVersion.split("[.]");
                // Both versions are split on literal dots; each part must parse as an int, or the
                // NumberFormatException leaves the callback.
                String[] nowVersionStr = currentVersion.split("[.]");
                //长度比较
                int minLength = packVersionStr.length;
                // minLength becomes the smaller part count, so the loop compares only the leading
                // parts both versions have.
                if (packVersionStr.length > nowVersionStr.length) {
                    minLength = nowVersionStr.length;
                }

                boolean isRenew = false;
                // Stops at the first differing part: it is an update only if the server part is
                // larger, and minLength = -1 records that a difference was found. Example: server
                // 1.10.0 against installed 1.9.5 compares 1=1, then 10>9, so it is an update.
                for (int i = 0; i < minLength; i++) {
                    int packVer = Integer.parseInt(packVersionStr[i]);
                    int nowVer = Integer.parseInt(nowVersionStr[i]);
                    if (packVer != nowVer) {
                        isRenew = packVer > nowVer;
                        minLength = -1;
                        break;
                    }
                }
                //如果检查所有版本号不大，但是长度增加，判断是否有更新？因为各种检查都会有意外
                if (minLength >= 0 && packVersionStr.length > nowVersionStr.length) {
                    // Reached only when all shared parts are equal: a server version with more
                    // parts counts as newer, so 1.5.1 beats 1.5, while 1.5 against installed 1.5.1
                    // gives no update.
                    isRenew = true;
                }
                if (isRenew) {
                    // getApkFile throws IOException for a version that doesn't resolve to a plain
                    // file in the save folder, ending the callback before the flag is set.
                    File file = getApkFile();
                    isRenewIng = true;
                    //文件存在
                    if (file.exists()) {
                        // An APK already on disk skips the prompt. Dialogs and toasts are routed
                        // through runOnUiThread.
                        ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                permissionToInstall();
                            }
                        });
                    } else {
                        ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Confirming goes on to the permission check and the download.
                                // Cancelling clears the flag, and the stored apkVersion keeps this
                                // prompt from showing again for the same server version.
                                TipsUtils.tips(false, packVersion + "版本更新", "更新", "取消", "更新后app更稳定", new TipsListener() {
                                    @Override
                                    public void define() {
                                        TipsUtils.destroy();
                                        permissionToInstall();
                                    }

                                    @Override
                                    public void cancel() {
                                        TipsUtils.destroy();
                                        isRenewIng = false;
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception e) {
            }
        });
    }

    /**
     * 获取apk权限
     */
    public static void permissionToInstall() {
        // On Android 8.0+ without install permission, only the settings screen opens and no
        // download starts on this path. In every other case a toast shows and the download begins.
        Activity context = ApplicationContext.getCurrentActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Uri packageURI = Uri.parse("package:" + context.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                context.startActivityForResult(intent, haveInstallPermissionCode);
            } else {
                Toast.makeText(context, packVersion + "版本下载中", Toast.LENGTH_LONG).show();
                downloadApk();
            }
        } else {
            Toast.makeText(context, packVersion + "版本下载中", Toast.LENGTH_LONG).show();
            downloadApk();
        }
    }

    /**
     * 下载 apk
     */
    private static void downloadApk() {
        // Network and file work run on a new thread, and completion is handed back through
        // mUpdateProgressHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = ApplicationContext.getCurrentActivity();
                NotificationManager notificationManager = (NotificationManager) context.
                        getSystemService(Context.NOTIFICATION_SERVICE);
                HttpURLConnection connection = null;
                RandomAccessFile out = null;
                InputStream in = null;
                try {
                    // mkdir creates only the final "apk" folder under the cache directory.
                    File dir = new File(mSavePath);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    File file = getApkFile();
                    // Mode "rwd" keeps any existing partial file and writes content synchronously,
                    // so a later run can resume from its length.
                    out = new RandomAccessFile(file, "rwd");
                    StringBuilder downloadPath = new StringBuilder();
                    // The remote name is GatewayConfig.ApkUrl + "/apk/azp-" + version + ".apk",
                    // while the local file is named by the version alone.
                    downloadPath.append(GatewayConfig.ApkUrl + "/apk/azp-");
                    downloadPath.append(packVersion);
                    downloadPath.append(".apk");
                    //获取服务器的文件长度
                    long length = 0;
                    // A separate GET only reads Content-Length and then disconnects;
                    // getContentLength gives -1 when the server sends none.
                    HttpURLConnection connectionLength = (HttpURLConnection) new URL(downloadPath.toString()).
                            openConnection();
                    connectionLength.setRequestMethod("GET");
                    connectionLength.connect();
                    length = connectionLength.getContentLength();
                    connectionLength.disconnect();  //关闭连接
                    long downloaded = file.length();  //获取文件已经下载的字节数
                    // A local file whose size already equals the remote length counts as complete
                    // and goes straight to install.
                    if (downloaded == length) {
                        mUpdateProgressHandler.sendEmptyMessage(2);
                    } else {
                        URL url = new URL(downloadPath.toString());
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        // Asks for the bytes from the current local size onward, to continue a
                        // partial file.
                        String header = "bytes=" + downloaded + "-";   //设置获取实体数据的范围
                        connection.setRequestProperty("Range", header);
                        connection.connect();
                        // HTTP 200 instead of 206 means the server is sending the whole file, so
                        // the local copy is truncated and writing restarts at zero.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            downloaded = 0;
                            out.setLength(0);
                        }
                        in = connection.getInputStream();
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        // Writing continues where the file ended, or at 0 after truncation.
                        out.seek(downloaded);
                        // Counting starts from the bytes already on disk, so the percentage covers
                        // the whole file and not just this session.
                        int totalRead = (int) downloaded;
                        // Tapping the progress notification opens MainActivity.
                        PendingIntent pi = PendingIntent.getActivity(context, 0,
                                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder notification =
                                new NotificationCompat.Builder(context, "AzpMessageChannel");
                        notification.setSmallIcon(R.drawable.appicon).setContentIntent(pi).
                                setAutoCancel(false).setOnlyAlertOnce(true);
                        // On Android 8.0+ the channel must exist before notify, so it is created
                        // before the read loop.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel notificationChannel = new NotificationChannel("AzpMessageChannel",
                                    "Azp消息", NotificationManager.IMPORTANCE_HIGH);
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        // Example: length 2,000,000 and totalRead 500,000 give 25%. The content
                        // text is set after notify, so it appears with the next chunk's update.
                        while ((len = in.read(buffer)) != -1) {
                            totalRead += len;
                            int percentage = (int) (((float) totalRead / length) * 100);
                            notification.setProgress(100, percentage, false);
                            notificationManager.notify(1000, notification.build());
                            notification.setContentText("下载进度" + percentage + "%");
                            //写入
                            out.write(buffer, 0, len);
                        }
                        // Streams are closed before install is signalled so the file is complete
                        // on disk; the finally block closes them again and ignores errors.
                        try {
                            out.close();
                            in.close();
                            connection.disconnect();
                        } catch (Exception e1) {
                        }
                        // Removes the progress notification, then message 2 makes the handler run
                        // installAPK.
                        notificationManager.cancel(1000);
                        mUpdateProgressHandler.sendEmptyMessage(2);
                    }

                } catch (Exception e) {
                    // Any failure clears the flag so forceRenew can run again; the partial file
                    // stays for a later resume.
                    isRenewIng = false;
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e2) {
                    }
                }
            }
        }).start();
    }

    /**
     * 安装应用
     */
    private static void installAPK() {
        // Runs on the handler's thread once a download has finished.
        Context context = ApplicationContext.getCurrentActivity();
        Toast.makeText(context, packVersion + "版本安装中", Toast.LENGTH_LONG).show();
        File file;
        try {
            file = getApkFile();
        } catch (IOException e) {
            e.printStackTrace();
            isRenewIng = false;
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (file.exists()) {
            try {
                // From Android 7.0 the installer needs a FileProvider content URI with read
                // permission instead of a file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //android 7.0 以上通过FileProvider获取文件安装路径
                    Uri apkUri = FileProvider.getUriForFile(context, "link.android.file.provider", file);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        boolean haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
                        // Without install permission on 8.0+, the intent is started directly and
                        // the handler check below is skipped; the finally block still clears the
                        // flag.
                        if (!haveInstallPermission) {  //没有安装权限
                            context.startActivity(intent);
                            return;
                        }
                    }
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Starts the installer only if some activity can handle the package intent.
                List applist = context.getPackageManager().queryIntentActivities(intent, 0);
                if (applist.size() > 0) {
                    context.startActivity(intent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Clears the flag whether the installer started, was skipped or threw.
                isRenewIng = false;
            }
        }
    }

    /**
     * 版本号对应的安装包文件，必须直接位于保存目录下
     */
    private static File getApkFile() throws IOException {
        // Both paths are made canonical, so a version containing separators or ".." resolves
        // somewhere else and is rejected with IOException. The result must be a direct child of
        // the save folder named exactly packVersion.
        File dir = new File(mSavePath).getCanonicalFile();
        File file = new File(dir, packVersion).getCanonicalFile();
        if (!dir.equals(file.getParentFile()) || !file.getName().equals(packVersion)) {
            throw new IOException("Invalid apk version: " + packVersion);
        }
        return file;
    }

    /**
     * 描述：下载完成后安装
     */
    @SuppressLint("HandlerLeak")
    private static Handler mUpdateProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                ApkVersionUtils.installAPK();
            }
        }
    };

    /**
     * 检查更新
     */
    public static void checkRenew() {
        // Manual check: it shows a loading dialog, then an update dialog, a "latest" toast or an
        // error toast. Unlike forceRenew it ignores isRenewIng and the stored apkVersion.
        Activity activity = ApplicationContext.getCurrentActivity();
        TipsUtils.dialogLoadingShow(activity, null, false);
        //1.获取服务器最新的版本号
        StringBuilder sb = new StringBuilder();
        sb.append(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_OFFICIAL));
        sb.append("/api/v1/os/apk/getCurrentVersion");
        RestClient.getInstance().postAsyn(sb.toString(), null, MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()), new CallbackSuccess() {

            @Override
            public void callback(JSONObject jsonObject) throws Exception {
                TipsUtils.dialogLoadingClose();
                //获取服务器打包版本号
                packVersion = jsonObject.getString("data");
                //获取当前版本
                String currentVersion = ApkVersionUtils.getCurrentVersion();
                // Same part-by-part comparison as forceRenew, but with no blank checks and no
                // stored version.
                String[] packVersionStr = packVersion.split("[.]");
                String[] nowVersionStr = currentVersion.split("[.]");
                //判断字符串长度
                int minLength = packVersionStr.length;
                if (packVersionStr.length > nowVersionStr.length) {
                    minLength = nowVersionStr.length;
                }
                boolean isRenew = false;
                for (int i = 0; i < minLength; i++) {
                    int packVer = Integer.parseInt(packVersionStr[i]);
                    int nowVer = Integer.parseInt(nowVersionStr[i]);
                    if (packVer != nowVer) {
                        isRenew = packVer > nowVer;
                        minLength = -1;
                        break;
                    }
                }
                if (minLength >= 0) {
                    //防止1.5==1.5.1
                    if (packVersionStr.length > nowVersionStr.length) {
                        //有更新
                        isRenew = true;
                    }
                }
                if (isRenew) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The cancel text is null here; confirming goes on to
                            // permissionToInstall.
                            TipsUtils.tips(true, "有新版本" + packVersion + "是否去更新",
                                    "更新", null, "确定要更新吗？", new TipsListener() {
                                        @Override
                                        public void define() {
                                            TipsUtils.destroy();
                                            permissionToInstall();
                                        }

                                        @Override
                                        public void cancel() {
                                            TipsUtils.destroy();
                                        }
                                    });
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception e) {
                // The loading dialog is closed here and again on the UI thread before the error
                // message is shown.
                TipsUtils.dialogLoadingClose();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.dialogLoadingClose();
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
