/*
 * Builds a title-less loading dialog with a transparent window background from
 * dialog_loading_layout. Callers set up a Builder, call create() and show the returned dialog, and
 * may later change its text with setMessage. Because the constructor is private, Builder.create()
 * is the only way to get one.
 */
package com.dorridex.android.common.dialog.loading;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class DialogLoading extends Dialog {

    private DialogLoading(Context context) {
        super(context);
    }

    /**
     * Looks up textViewMessage on each call, so it only works after create() has set the content
     * view. It changes the text but not the visibility chosen at build time.
     */
    public void setMessage(String msg) {
        TextView textViewMessage = findViewById(R.id.textViewMessage);
        textViewMessage.setText(msg);
    }

    public static class Builder {
        private Context context;
        private String message;
        private boolean isCancelable;
        private boolean isShowMessage;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String msg) {
            this.message = msg;
            return this;
        }

        public Builder setIsShowMessage(boolean isShowMessage) {
            this.isShowMessage = isShowMessage;
            return this;
        }

        public Builder setIsCancelable(boolean flag) {
            this.isCancelable = flag;
            return this;
        }

        public DialogLoading create() {
            DialogLoading dialogLoading = new DialogLoading(context);
            // The no-title feature has to be requested before setContentView, because Android
            // rejects it once content is set.
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_loading_layout, null));

            TextView textViewMessage = dialogLoading.findViewById(R.id.textViewMessage);
            // With the default isShowMessage of false the text view is hidden and any message is
            // ignored. If it is shown with an empty message, the layout's own text stays.
            if (!isShowMessage) {
                textViewMessage.setVisibility(View.GONE);
            }
            if (isShowMessage && !TextUtils.isEmpty(message)) {
                textViewMessage.setText(message);
            }
            dialogLoading.setCancelable(this.isCancelable);
            return dialogLoading;
        }
    }
}
