/*
 * Dialog that animates a level indicator while it is shown. Each show() finds the image view and
 * starts a handler loop that picks a value, turns it into a drawable level and reschedules itself.
 * dismiss() removes the pending callback to stop the loop.
 */
package com.xy.chat.app.aschat.xiaoxi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.widget.ImageView;

import com.xy.chat.app.aschat.R;

import java.util.Random;

public class VoiceDialog extends Dialog {
    private final int MAX_LENGTH = 1000 * 60 * 10;
    private ImageView imageView;
    private MediaRecorder mMediaRecorder;
    private final Handler mHandler = new Handler();
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };

    private int BASE = 1;
    private int SPACE = 200;// 间隔取样时间

    public VoiceDialog(@NonNull Context context) {
        super(context);
    }

    public VoiceDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        super.show();
        init();
    }

    @Override
    public void dismiss() {
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
        super.dismiss();
    }

    public void init() {
        // Needs the content view already in place, which is why show() runs this after
        // super.show().
        imageView = (ImageView) findViewById(R.id.iamgeViewGrogress);
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
         updateMicStatus();
    }

    public void updateMicStatus() {
            // ratio is a random integer from 0 to 299 divided by BASE (1); values 0 and 1 skip
            // setLevel, so log10 is only applied to 2 or more.
            double ratio = (double) new Random().nextInt(300)/BASE;
            if (ratio > 1) {
                // For example, ratio 100 gives 20*log10(100) = 40; the largest value, 299, gives
                // 49 after truncation.
                int db = (int) (20 * Math.log10(ratio));
                setLevel(db);
            }
            // Reschedules itself every SPACE (200) ms. Each show() calls init, which restarts the
            // single loop; dismiss() stops it.
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
    }

    public void stopRecord() {
    }



    public void setLevel(int level) {

        // Integer math maps level onto the drawable's level: 40 gives 2000 + 2400 = 4400, so
        // inputs 6 to 49 produce 2360 to 4940.
        imageView.getDrawable().setLevel(2000 + 6000 * level / 100);

    }


}
