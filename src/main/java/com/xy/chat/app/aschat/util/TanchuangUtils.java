/*
 * Builds and shows prompt dialogs over the activity returned by
 * ApplicationContext.getCurrentActivity(). show uses a stock AlertDialog whose two buttons forward
 * to a TipsListener through TipsDefineListener and TipsCancelListener. dialogShow and tipsWindow
 * inflate R.layout.dialog_custom into a DialogUtil with a single button that only dismisses it,
 * and dialogShow also starts a five-second CountDownTimer that dismisses the dialog by itself.
 */
package com.xy.chat.app.aschat.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;

public class TanchuangUtils {

    /**
     * The AlertDialog buttons close the dialog as stock dialog buttons do; on top of that, the
     * listener receives define() or cancel().
     */
    public static void show(TipsListener listener, String content){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ApplicationContext.getCurrentActivity());
        dialog.setPositiveButton("确定",new TipsDefineListener(listener));
        dialog.setNegativeButton("取消",new TipsCancelListener(listener));
        dialog.setMessage(content);
        dialog.setTitle("提示");
        dialog.show();
    }

    public static void dialogShow(String tip,String message){

        Activity currentActivity = ApplicationContext.getCurrentActivity();
        LayoutInflater layoutInflater = currentActivity.getLayoutInflater();
        View dialog_custom=layoutInflater.inflate(R.layout.dialog_custom,null);
        TextView tipView=(TextView)dialog_custom.findViewById(R.id.tip);
        TextView messageView=(TextView)dialog_custom.findViewById(R.id.message);
        Button define=(Button)dialog_custom.findViewById(R.id.define);
        tipView.setText(tip);
        messageView.setText(message);

        // The dialog is held in a final local so that the button handler and the timer below can
        // both dismiss the same instance; nothing outside this method keeps a reference to it.
        final DialogUtil dialogUtil=new DialogUtil(currentActivity,0,0,dialog_custom, R.style.edit_AlertDialog_style);
        dialogUtil.setCancelable(true);
        dialogUtil.show();
        define.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogUtil.dismiss();
            }
        });

        //设置5秒后消失弹窗
        CountDownTimer timer = new CountDownTimer(5*1000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                // This runs even when the user has already closed the dialog with the button, so
                // dismiss may be called on it a second time.
                dialogUtil.dismiss();
            }
        };
        timer.start();



    }

    /**
     * 以弹窗的形式弹出消息提醒
     */
    public static void tipsWindow(String tip,String message){
        // This builds the same dialog as dialogShow but starts no timer, so the dialog stays until
        // the button is pressed or it is cancelled.
        Activity currentActivity = ApplicationContext.getCurrentActivity();
        LayoutInflater layoutInflater = currentActivity.getLayoutInflater();
        View dialog_custom=layoutInflater.inflate(R.layout.dialog_custom,null);
        TextView tipView=(TextView)dialog_custom.findViewById(R.id.tip);
        TextView messageView=(TextView)dialog_custom.findViewById(R.id.message);
        Button define=(Button)dialog_custom.findViewById(R.id.define);
        tipView.setText(tip);
        messageView.setText(message);

        final DialogUtil dialogUtil=new DialogUtil(currentActivity,0,0,dialog_custom, R.style.edit_AlertDialog_style);
        dialogUtil.setCancelable(true);
        dialogUtil.show();
        define.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogUtil.dismiss();
            }
        });


    }
}
