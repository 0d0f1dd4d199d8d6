package com.xy.chat.app.aschat.util;

import android.view.View;

public class TipsDefineListener implements View.OnClickListener {

    private TipsListener tipsListener;

    public TipsDefineListener(TipsListener tipsListener) {
        this.tipsListener = tipsListener;
    }

    @Override
    public void onClick(View v) {
        // Forwards the click to define(). A null listener throws here.
        tipsListener.define();
    }
}
