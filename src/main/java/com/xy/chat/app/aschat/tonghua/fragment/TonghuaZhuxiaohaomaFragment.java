/*
 * Full-screen dialog with one fixed message about how to cancel an applied-for number through the
 * in-app contacts. It has no network or stored state; both back controls only dismiss it.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;

public class TonghuaZhuxiaohaomaFragment extends MatchParentDialogFragment {

    private View viewTemp;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // loadContent and events both need this inflated view.
        viewTemp = inflater.inflate(R.layout.tonghua_haoma_zhuxiao, null);
        loadContent();
        events();
        return viewTemp;
    }

    /**
     * The message is a fixed string and is set once, when the view is created.
     */
    private void loadContent() {
        ((TextView)viewTemp.findViewById(R.id.tv_content)).setText("你要注销已申请的号码请求，可以在联系人中找“Example团队”联系办理");
    }

    /**
     * The text and the icon back controls both call dismiss().
     */
    private void events(){
        ((TextView)viewTemp.findViewById(R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((ImageView)viewTemp.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }


}
