package com.xy.chat.app.aschat.view;

import android.view.View;
import android.widget.ProgressBar;

/**
 * 文件下载进度：同一时间只有一个下载，由这里持有它的消息id与显示进度的进度条。
 * The list rows are recycled, so the row showing that message hands its bar over with
 * replaceProgressBar; the progress carries over.
 */
public class ProgressBarModel {

    private static final ProgressBarModel instance = new ProgressBarModel();

    private ProgressBar progressBar;
    private long currentId = -1;
    private int progress;

    public static ProgressBarModel getInstance() {
        return instance;
    }

    /** The bar of the running download, or null when none runs. */
    public synchronized ProgressBar getProgressBar() {
        return progressBar;
    }

    /** The message id of the running download, or -1. */
    public synchronized long getCurrentId() {
        return currentId;
    }

    /** Starts tracking a download of message id on the bar, from 0. */
    public synchronized void setProgressBar(ProgressBar progressBar, long id, boolean visible) {
        this.progressBar = progressBar;
        this.currentId = id;
        this.progress = 0;
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public synchronized void replaceProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        progressBar.setMax(100);
        progressBar.setProgress(progress);
    }

    /** Percent done; may be called from the download thread. */
    public synchronized void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /** Ends the download: hides the bar and forgets it. */
    public synchronized void cancelProgress() {
        if (progressBar != null) {
            final ProgressBar bar = progressBar;
            bar.post(new Runnable() {
                @Override
                public void run() {
                    bar.setVisibility(View.GONE);
                }
            });
        }
        progressBar = null;
        currentId = -1;
        progress = 0;
    }
}
