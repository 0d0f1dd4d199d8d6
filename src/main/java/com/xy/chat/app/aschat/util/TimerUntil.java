/*
 * Runs a once-per-second countdown on a TextView, showing the seconds left, then sets the label to
 * 重新发送 and enables the view.
 */
package com.xy.chat.app.aschat.util;

import android.os.CountDownTimer;
import android.widget.TextView;

public class TimerUntil {
    public static void Timer(int va, final TextView tv){
        CountDownTimer countDownTimer=new CountDownTimer(va*1000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59,998 ms left shows as 59秒.
                tv.setText(millisUntilFinished/1000+"秒");
            }

            @Override
            public void onFinish() {
                tv.setText("重新发送");
                // The view is re-enabled here, but this method never disables it, so disabling it
                // is up to the caller.
                tv.setEnabled(true);
            }
        };
        countDownTimer.start();
    }
}
