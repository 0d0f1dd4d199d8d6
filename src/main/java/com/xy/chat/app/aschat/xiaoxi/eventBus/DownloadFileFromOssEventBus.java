/*
 * Handles DownloadFileFromOssEvent by starting one DownloadTask per event from a main-thread
 * subscriber. The task turns the event's JSON content and type into an OSS URL and a local file.
 * It reads the full size with one request, then resumes from the local file's current length with
 * a Range request, writing through RandomAccessFile and updating ProgressBarModel. The local path
 * is the task result. onSuccess compares the file length with the size kept in
 * currentDownloadFileLength, deleting the file and falling to onFailed on a mismatch. On a match
 * it updates and saves the stored message or, lacking one, posts a type-specific download event.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.config.GatewayConfig;
import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.AbstractEventBus;
import com.xy.chat.app.aschat.event.DefaultAsyncTask;
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.view.ProgressBarModel;
import com.xy.chat.app.aschat.wo.evenBus.ShoucangFileDownloadEvent;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
import com.xy.chat.app.aschat.xiaoxi.adapter.QunfaAdapter;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class DownloadFileFromOssEventBus extends AbstractEventBus {


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFileFromOssEvent(DownloadFileFromOssEvent event) {
        // A fresh task per event keeps currentDownloadFileLength from mixing between downloads;
        // the event goes to the constructor for the callbacks and to execute for doExecute.
        new DownloadTask(event).execute(event);
    }


    static class DownloadTask extends DefaultAsyncTask {

        /**
         * Kept for onSuccess and onFailed, which cast it back to DownloadFileFromOssEvent to read
         * id, type, fileName and isOrigin.
         */
        private Event event;
        private MessageDao messageDao;
        /**
         * Full size reported by the first request in doExecute; onSuccess treats the download as
         * complete only when the local file has exactly this length.
         */
        private long currentDownloadFileLength;

        DownloadTask(Event event) {
            this.event = event;
            if (messageDao == null) {
                messageDao = Manager.getInstance().getMessageDao();
            }
        }

        @Override
        protected void onBeforeExecute() {
        }

        @Override
        protected AsyncTaskResult doExecute(Event event) throws Exception {
            DownloadFileFromOssEvent _event = (DownloadFileFromOssEvent) event;
            String filePath = null;
            String fileName = null;

            int type = _event.type;
            String content = _event.content;
            filePath = _event.filePath;
            boolean isOrigin = _event.isOrigin;
            fileName = _event.fileName;
            JSONObject jsonObject = JSONObject.parseObject(content);

            String storagePath = jsonObject.getString("storagePath");
            String imagePath = jsonObject.getString("imagePath");

            String urlStr;
            // Types 3 and 6 choose among three URLs: blank fileName with isOrigin uses storagePath
            // as is, blank fileName otherwise adds the -medium marker, and a non-blank fileName
            // uses imagePath (falling back to storagePath) with -small.
            if (type == 3 || type == 6) {
                if (StringUtils.isBlank(fileName)) {
                    if (isOrigin) {
                        urlStr = GatewayConfig.OssUrl + File.separator + storagePath;
                    } else {
                        String filePath1 = storagePath;
                        urlStr = GatewayConfig.OssUrl + File.separator + filePath1;
                        urlStr = FileUtils.assembleFileName(urlStr, "-medium");
                    }
                } else {
                    String filePath1 = StringUtils.isBlank(imagePath) ? storagePath : imagePath;
                    urlStr = GatewayConfig.OssUrl + File.separator + filePath1;
                    urlStr = FileUtils.assembleFileName(urlStr, "-small");
                }
            } else {
                // All other types download storagePath unchanged.
                urlStr = GatewayConfig.OssUrl + File.separator + storagePath;
            }

            // Types 32 and 22 take their local name from the JSON, so a name whose canonical path
            // leaves the files directory, such as ../x, aborts the task before any connection is
            // opened.
            if (type == 32 || type == 22) {
                String attachmentName = jsonObject.getString("fileName");
                if (attachmentName != null) {
                    File filesStoragePath = FileUtils.getFilesStoragePath();
                    if (!isInside(filesStoragePath, new File(filesStoragePath, attachmentName))) {
                        throw new IOException("Invalid file name: " + attachmentName);
                    }
                }
            }

            HttpURLConnection conn = null;
            InputStream inputStream = null;
            RandomAccessFile raf = null;

            try {
                String destPath = null;
                // destPath picks the voice folder for 5 and 2, the picture folder for 6 and 3, and
                // the video folder for 31 and 21; types 32 and 22 resolve their own folder below.
                if (type == 5 || type == 2) {
                    destPath = FileUtils.getVoiceStoragePath();
                } else if (type == 6 || type == 3) {
                    destPath = FileUtils.getPictureStoragePath();
                } else if (type == 31 || type == 21) {
                    destPath = FileUtils.getVideoStoragePath();
                }

                File localFile;
                // Uses the same JSON fileName checked above, so the target stays inside the files
                // directory.
                if (type == 32 || type == 22) {
                    fileName = jsonObject.getString("fileName");
                    File filesStoragePath = FileUtils.getFilesStoragePath();
                    String destPath2 = filesStoragePath.getAbsolutePath();
                    filePath = destPath2 + File.separator + fileName;
                    localFile = new File(filesStoragePath, fileName);
                } else {
                    if (StringUtils.isBlank(fileName)) {
                        // Takes the last path segment, e.g. storagePath a/b/c.jpg gives c.jpg, or
                        // origin-c.jpg for an original; a path with no slash is used whole because
                        // lastIndexOf returns -1.
                        fileName = storagePath.substring(storagePath.lastIndexOf("/") + 1, storagePath.length());
                        // 原图不能续写到同名的中图文件上
                        if (isOrigin) {
                            fileName = "origin-" + fileName;
                        }
                    }
                    filePath = destPath + File.separator + fileName;
                    localFile = new File(destPath, fileName);
                }

                // 获取此次下载文件的总大小
                URL url1 = new URL(urlStr);
                // This request carries no Range header, so its length is the whole file, not the
                // remainder.
                HttpURLConnection conn1 = (HttpURLConnection) url1.openConnection();
                conn1.setRequestMethod("GET");
                conn1.connect();
                currentDownloadFileLength = conn1.getContentLength();
                conn1.disconnect();

                // RandomAccessFile 可轻松向文件的任意位置写入内容(断点下载必须用到)
                raf = new RandomAccessFile(localFile, "rwd");
                // 获取下载请求时本地已缓存文件大小（第一次下载则回吧初始值置为0）
                long cacheSize = raf.length();
                // Example: a 1000-byte file with 400 bytes cached sends Range bytes=400-, seeks to
                // 400 and starts sum at 400, so progress reaches 100 after the remaining 600 bytes
                // arrive.
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Connection", "Keep-Alive"); // 默认为Keep-Alive（持久连接，可不要）
                // 请求下载文件指定从caacheSize位置开始
                conn.setRequestProperty("Range", "bytes=" + cacheSize + "-");
                conn.connect();    // 此时连接的才是文件真正的输入流

                inputStream = conn.getInputStream();
                // In rwd mode each write to the file's content is synced to storage before
                // returning, so bytes already written remain for the next resume.
                byte[] buffer = new byte[1024];
                // 下载时更新缓存位置到文件末尾
                raf.seek(cacheSize);
                int len = 0;
                int sum = (int) cacheSize;
                while ((len = inputStream.read(buffer)) != -1) {
                    sum += len;
                    // Percentage of the full size, computed in float before truncation, e.g. 500
                    // of 1000 bytes gives 50.
                    ProgressBarModel.getInstance().setProgress((int) ((float) sum / currentDownloadFileLength * 100));
                    raf.write(buffer, 0, len);
                }
            } catch (Exception e) {
                // Errors are printed and swallowed; the path is still returned, leaving the
                // outcome to the length check in onSuccess.
                e.printStackTrace();
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                }
            }

            AsyncTaskResult result = new AsyncTaskResult();
            // The local path is the result that onSuccess reopens to check the size.
            result.dataObject = filePath;
            return result;
        }

        /**
         * Compares canonical paths, so .. segments and symlinks are resolved first; appending the
         * separator keeps a sibling such as files2 from matching base files, and base itself does
         * not count as inside.
         */
        private static boolean isInside(File base, File file) throws IOException {
            String basePath = base.getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        }

        @Override
        protected void onSuccess(AsyncTaskResult result) throws JSONException {
            // The progress bar is dismissed before the outcome is known, on both the complete and
            // incomplete paths.
            ProgressBarModel.getInstance().cancelProgress();
            String filePath = (String) result.dataObject;
            // 用来判断文件是否下载完成，如果下载完成开打，否则删除退出进度条。
            File file = new File(filePath);
            // An incomplete file is removed rather than kept for a later Range resume, then the
            // failure path runs.
            if (file.length() != currentDownloadFileLength) {
                if (file.exists()) {
                    file.delete();
                }
                onFailed(result);
                return;
            }

            int type = ((DownloadFileFromOssEvent) event).type;
            String fileName = ((DownloadFileFromOssEvent) event).fileName;
            long id = ((DownloadFileFromOssEvent) event).id;
            boolean isOrigin = ((DownloadFileFromOssEvent) event).isOrigin;
            Message message = null;
            try {
                // Only a positive id is looked up; zero or negative ids go straight to the posting
                // branch.
                if (id > 0) {
                    message = messageDao.getById(id);
                }
                if (message != null) {
                    message.setFilePath(filePath);
                    // Branches on the stored message's type, not the event's.
                    if (message.getType() == 6 || message.getType() == 3) {
                        // With a blank event fileName, an OriginPictureDownloadEvent is posted
                        // whether or not isOrigin is set; only the originDownloaded flag depends
                        // on it.
                        if (StringUtils.isBlank(fileName)) {
                            if (isOrigin) {
                                message.setOriginDownloaded(true);
                            }

                            OriginPictureDownloadEvent originPictureDownloadEvent = new OriginPictureDownloadEvent();
                            originPictureDownloadEvent.message = message;
                            EventBus.getDefault().post(originPictureDownloadEvent);
                        } else {
                            // With a fileName, the adapter of the current screen is refreshed:
                            // ChatAdapter under XiaoxiActivity, QunfaAdapter otherwise.
                            if (ApplicationContext.getCurrentActivity() instanceof XiaoxiActivity) {
                                ChatAdapter.getInstance().notifyDataSetChanged();
                            } else {
                                QunfaAdapter.getInstance().notifyDataSetChanged();
                            }
                        }
                    } else if (message.getType() == 5 || message.getType() == 2) {
                        VoiceDownloadEvent voiceDownloadEvent = new VoiceDownloadEvent();
                        voiceDownloadEvent.message = message;
                        EventBus.getDefault().post(voiceDownloadEvent);
                    } else if (message.getType() == 31 || message.getType() == 21) {
                        VideoDownloadEvent videoDownloadEvent = new VideoDownloadEvent();
                        videoDownloadEvent.message = message;
                        EventBus.getDefault().post(videoDownloadEvent);
                    } else if (message.getType() == 32 || message.getType() == 22) {
                        FileUtils.openFile(new File(filePath));
                    }
                    // Saves the message so the new filePath, and any originDownloaded flag,
                    // persist.
                    messageDao.add(Arrays.asList(message));
                } else {
                    // Without a stored message, receivers get only the file path, chosen by the
                    // event's type; types outside these lists post nothing.
                    if (type == 5 || type == 2) {
                        VoiceDownloadEvent voiceDownloadEvent = new VoiceDownloadEvent();
                        voiceDownloadEvent.filePath = filePath;
                        EventBus.getDefault().post(voiceDownloadEvent);
                    } else if (type == 6 || type == 3) {
                        if (isOrigin) {
                            OriginPictureDownloadEvent originPictureDownloadEvent = new OriginPictureDownloadEvent();
                            originPictureDownloadEvent.filePath = filePath;
                            EventBus.getDefault().post(originPictureDownloadEvent);
                        } else {
                            PictureDownloadEvent pictureDownloadEvent = new PictureDownloadEvent();
                            pictureDownloadEvent.filePath = filePath;
                            EventBus.getDefault().post(pictureDownloadEvent);
                        }
                    } else if (type == 31 || type == 21) {
                        VideoDownloadEvent videoDownloadEvent = new VideoDownloadEvent();
                        videoDownloadEvent.filePath = filePath;
                        EventBus.getDefault().post(videoDownloadEvent);
                    } else if (type == 32 || type == 22) {
                        ShoucangFileDownloadEvent shoucangFileDownloadEvent = new ShoucangFileDownloadEvent();
                        shoucangFileDownloadEvent.filePath = filePath;
                        EventBus.getDefault().post(shoucangFileDownloadEvent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onFailed(AsyncTaskResult result) {
            // Dismisses the progress bar first, as onSuccess does.
            ProgressBarModel.getInstance().cancelProgress();
            long id = ((DownloadFileFromOssEvent) event).id;
            try {
                Message message = null;
                if (id > 0) {
                    message = messageDao.getById(id);
                }
                // Only an original download with a stored message is reported; any other failure
                // just closes the progress bar.
                if (message != null) {
                    boolean isOrigin = ((DownloadFileFromOssEvent) event).isOrigin;
                    if (isOrigin) {
                        OriginPictureDownloadFailEvent originPictureDownloadFailEvent = new OriginPictureDownloadFailEvent();
                        originPictureDownloadFailEvent.message = message;
                        EventBus.getDefault().post(originPictureDownloadFailEvent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
