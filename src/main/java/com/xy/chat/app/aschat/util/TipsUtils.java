/*
 * Shows confirmation dialogs, a loading dialog and a centred toast, keeping one static instance of
 * each so that a new call replaces the previous one. Each tips overload first calls destroy() to
 * close any open dialog, checks the message and inflates a custom layout. It then fills only the
 * labels whose arguments are non-blank, shows a DialogUtil and wires its buttons to a
 * TipsListener. dialogLoadingShow and dialogLoadingClose handle the loading dialog in a similar
 * way, and showToast reuses a single Toast.
 */
package com.xy.chat.app.aschat.util;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorridex.android.common.dialog.loading.DialogLoading;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;

import org.apache.commons.lang.StringUtils;

public class TipsUtils {

    /**
     * Holds the dialog opened by the latest tips call; destroy() dismisses it and resets the field
     * to null.
     */
    private static DialogUtil dialogUtil;
    /**
     * Holds the current loading dialog. The field stays set after the dialog is dismissed, so
     * dialogLoadingClose may dismiss the same instance more than once.
     */
    private static DialogLoading dialogLoading;
    private static Toast toast;


    /**
     * Shows a two-button prompt on the current activity using dialog_custom2. A blank tip, define
     * or cancel argument leaves the layout's own text in place, and cancelable is passed straight
     * to setCancelable.
     */
    public static void tips(boolean cancelable, String tip, String define, String cancel, String message, TipsListener tipsListener){
        // Calling destroy first means at most one tips dialog is open at a time. It runs even when
        // the message check below throws, so a failed call still closes the previous dialog.
        destroy();

        // isBlank rejects null, empty and whitespace-only text, so a message of "   " throws here.
        if(StringUtils.isBlank(message)){
            throw  new IllegalArgumentException("content>>提示内容不能为null");
        }

        Activity currentActivity = ApplicationContext.getCurrentActivity();
        LayoutInflater layoutInflater = currentActivity.getLayoutInflater();

        View dialog_custom=layoutInflater.inflate(R.layout.dialog_custom2,null);
        TextView tipView=(TextView)dialog_custom.findViewById(R.id.tip);
        // In this overload the message view is cast to EditText, while the other overloads treat
        // R.id.message as a plain TextView.
        EditText messageView=(EditText)dialog_custom.findViewById(R.id.message);
        Button defineView= (Button) dialog_custom.findViewById(R.id.define);
        Button cancelView= (Button) dialog_custom.findViewById(R.id.cancel);

        //设置提示标题
        if(!StringUtils.isBlank(tip)){
            tipView.setText(tip);
        }
        //设置确认按钮显示信息
        if(!StringUtils.isBlank(define)){
            defineView.setText(define);
        }
        //设置取消按钮显示信息
        if(!StringUtils.isBlank(cancel)){
            cancelView.setText(cancel);
        }
        messageView.setText(message);


        // The dialog is stored in the static field so that destroy() or the next tips call can
        // close it.
        dialogUtil=new DialogUtil(currentActivity,0,0,dialog_custom, R.style.edit_AlertDialog_style);
        dialogUtil.setCancelable(cancelable);
        dialogUtil.show();


        // The button listeners only call the TipsListener and nothing here dismisses the dialog,
        // so closing it after a click is left to the listener, for example by calling destroy().
        cancelView.setOnClickListener(new TipsCancelListener(tipsListener));
        defineView.setOnClickListener(new TipsDefineListener(tipsListener));
    }


    /**
     * One-button variant built on dialog_custom. It has no cancel button, so a click can only
     * reach define().
     */
    public static void tips(boolean cancelable,String tip,String define,String message,TipsListener tipsListener){
        destroy();

        if(StringUtils.isBlank(message)){
            throw  new IllegalArgumentException("content>>提示内容不能为null");
        }

        Activity currentActivity = ApplicationContext.getCurrentActivity();
        LayoutInflater layoutInflater = currentActivity.getLayoutInflater();
        View dialog_custom=layoutInflater.inflate(R.layout.dialog_custom,null);
        TextView tipView=(TextView)dialog_custom.findViewById(R.id.tip);
        TextView messageView=(TextView)dialog_custom.findViewById(R.id.message);
        Button defineView= (Button) dialog_custom.findViewById(R.id.define);

        //设置提示标题
        if(!StringUtils.isBlank(tip)){
            tipView.setText(tip);
        }
        //设置按钮显示信息
        if(!StringUtils.isBlank(define)){
            defineView.setText(define);
        }
        messageView.setText(message);


        dialogUtil=new DialogUtil(currentActivity,0,0,dialog_custom, R.style.edit_AlertDialog_style);
        dialogUtil.setCancelable(cancelable);
        dialogUtil.show();

        defineView.setOnClickListener(new TipsDefineListener(tipsListener));
    }

    /**
     * Variant that takes the activity as an argument instead of asking ApplicationContext. It also
     * sets fixed text colours from resources on the title, message and both buttons.
     */
    public static void tips(Activity currentActivity, boolean cancelable,String tip,String define,String cancel,String message,TipsListener tipsListener){
        destroy();

        if(StringUtils.isBlank(message)){
            throw  new IllegalArgumentException("content>>提示内容不能为null");
        }

        LayoutInflater layoutInflater = currentActivity.getLayoutInflater();
        View dialog_custom=layoutInflater.inflate(R.layout.dialog_custom2,null);
        TextView tipView=(TextView)dialog_custom.findViewById(R.id.tip);
        TextView messageView=(TextView)dialog_custom.findViewById(R.id.message);
        // Lets a long message scroll inside the TextView instead of being cut off at the view's
        // height.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        Button defineView= (Button) dialog_custom.findViewById(R.id.define);
        Button cancelView= (Button) dialog_custom.findViewById(R.id.cancel);
        tipView.setTextColor(currentActivity.getResources().getColor(R.color.black));
        defineView.setTextColor(currentActivity.getResources().getColor(R.color.white));
        cancelView.setTextColor(currentActivity.getResources().getColor(R.color.edittext_hint));
        messageView.setTextColor(currentActivity.getResources().getColor(R.color.black));

        //设置提示标题
        if(!StringUtils.isBlank(tip)){
            tipView.setText(tip);
        }
        //设置确认按钮显示信息
        if(!StringUtils.isBlank(define)){
            defineView.setText(define);
        }
        //设置取消按钮显示信息
        if(!StringUtils.isBlank(cancel)){
            cancelView.setText(cancel);
        }
        messageView.setText(message);


        dialogUtil=new DialogUtil(currentActivity,0,0,dialog_custom, R.style.edit_AlertDialog_style);
        dialogUtil.setCancelable(cancelable);
        dialogUtil.show();


        cancelView.setOnClickListener(new TipsCancelListener(tipsListener));
        defineView.setOnClickListener(new TipsDefineListener(tipsListener));
    }




    /**
     * Any exception thrown by isShowing or dismiss is swallowed, and the finally block clears the
     * field in every case, so the next tips call never works with a stale dialog.
     */
    public static void destroy(){
        try {
            if(dialogUtil!=null){
                if(dialogUtil.isShowing()){
                    dialogUtil.dismiss();
                }
            }
        }catch (Exception e){

        }finally {
            dialogUtil=null;
        }
    }

    /**
     *  显示加载弹窗
     * @param cancel 是否可取消
     */
    public static void dialogLoadingShow(Activity currentActivity,String message, boolean cancel) {

        // The old loading dialog is dismissed before it is replaced, so repeated calls do not
        // leave earlier dialogs on screen.
        if (null != dialogLoading) {
            dialogLoading.dismiss();
        }
        // A blank message falls back to 加载中..., so passing null or "  " shows that default text.
        dialogLoading = new DialogLoading.Builder(currentActivity).setIsShowMessage(true).setMessage(StringUtils.isBlank(message)?"加载中...":message).setIsCancelable(cancel).create();
        dialogLoading.show();


    }

    /**
     * 关闭加载弹窗
     */
    public static void dialogLoadingClose() {
        // Does nothing if no loading dialog was ever created. The field is not cleared, so a later
        // call dismisses the same instance again.
        if (null != dialogLoading) {
            dialogLoading.dismiss();
        }
    }

    /**
     * 居中显示提示
     * @param length Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG
     */
    public static void showToast(Activity currentActivity, String text, int length){
        // Only the two Toast constants are accepted; any other int, such as a millisecond value
        // like 3000, throws.
        if(length==Toast.LENGTH_SHORT||length==Toast.LENGTH_LONG){
            //参数合法
        }else{
            throw new IllegalArgumentException("length参数必须LENGTH_SHORT或LENGTH_LONG");
        }

        // One Toast is reused, created with the application context of the first activity passed
        // in. Later calls only update its text, duration and gravity.
        if(toast==null){
            toast=Toast.makeText(currentActivity.getApplicationContext(),text,length);
        }
        toast.setText(text);
        toast.setDuration(length);
        toast.setGravity(Gravity.CENTER,0,0);
        // Reusing the one Toast means each call changes that toast's text instead of creating
        // another toast.
        toast.show();
    }


}
