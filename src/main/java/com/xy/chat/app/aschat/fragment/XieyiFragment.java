/*
 * Shows a full-screen dialog whose WebView loads a page from the official gateway's available base
 * URL, with a back icon and a back text that both dismiss it.
 */
package com.xy.chat.app.aschat.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.manager.GatewayManager;

/**
 * 协议
 */
public class XieyiFragment extends MatchParentDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout_ attributes on the layout's root view are not
        // applied.
        View viewTemp = (View) inflater.inflate(R.layout.xieyi, null);

        WebView wv_xieyi = (WebView) viewTemp.findViewById(R.id.wv_xieyi);

        // The path is appended to whatever base URL GatewayManager returns at the moment the view
        // is created.
        wv_xieyi.loadUrl(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_OFFICIAL) + "/api/v1/os/pla/index");

        ImageView iv_back = (ImageView) viewTemp.findViewById(R.id.iv_back);
        TextView tv_back = (TextView) viewTemp.findViewById(R.id.tv_back);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return viewTemp;
    }
}
