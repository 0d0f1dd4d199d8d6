/*
 * Routes both view clicks and dialog button clicks to TipsListener.define(), so one object can
 * serve a custom Button or an AlertDialog button; the wrapped listener must be non-null because
 * every click calls it directly.
 */
package com.xy.chat.app.aschat.util;

import android.content.DialogInterface;
import android.view.View;

public class TipsDefineListener implements View.OnClickListener, DialogInterface.OnClickListener {

    private TipsListener tipsListener;

    public TipsDefineListener(TipsListener tipsListener) {
        this.tipsListener = tipsListener;
    }

    @Override
    public void onClick(View v) {
        tipsListener.define();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        tipsListener.define();
    }
}
