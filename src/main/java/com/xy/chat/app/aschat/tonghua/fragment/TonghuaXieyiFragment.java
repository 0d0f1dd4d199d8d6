/*
 * Shows the numbered terms for a private phone number and lets the user agree or decline.
 * onCreateView inflates the layout, fills five fixed text lines and wires the buttons. The back
 * controls and the decline button dismiss the dialog. The agree button opens
 * TonghuaHaomaShenqingFragment on top of this dialog, but only when the stored buy status is
 * false. When it is true, the button is disabled and gets no listener.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.util.MySharedPreferences;

public class TonghuaXieyiFragment extends MatchParentDialogFragment {

    private View viewTemp;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // loadContent and events both look up views inside viewTemp, so they must run after this
        // inflate.
        viewTemp = inflater.inflate(R.layout.tonghua_haoma_xieyi, null);
        loadContent();
        events();
        return viewTemp;
    }

    /**
     * The terms are fixed strings and nothing is fetched: the number is real and
     * carrier-provisioned, it is replaced if the carrier reclaims it, fraud and marketing use are
     * banned, rates are shown on application, and processing takes one to two working days.
     */
    private void loadContent() {
        ((TextView)viewTemp.findViewById(R.id.tv_tonghuaxieyi)).setText("1.申请的号码是国外电话,每个号码都需要基础电信运营商配置，并且接入到互联互通的电信公众网，跟日常使用的固话手机号码都是一样真实存在");
        ((TextView)viewTemp.findViewById(R.id.tv_tonghuaxieyi2)).setText("2.私人电话号码是电信运营商配置，如果运营商到期收回,本公司换补新号码");
        ((TextView)viewTemp.findViewById(R.id.tv_tonghuaxieyi3)).setText("3.禁止营销与网络诈骗使用，经本公司发现将处以停用账户与余额不归还等处理，并遣送至公安局。关于本地法律一律与本公司无关");
        ((TextView)viewTemp.findViewById(R.id.tv_tonghuaxieyi4)).setText("4.私人号码可以正常拨打接听，有关于号码月租与每分钟的价钱详情在注册号码时有显示，请注意查看与同意使用");
        ((TextView)viewTemp.findViewById(R.id.tv_tonghuaxieyi5)).setText("5.在申请付款后，处理时间大约一两个工作日，请耐心等候");
    }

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

        // The buy status is read once, when the view is built; a status change while the dialog is
        // open does not update the button.
        Button shenqingButton =((Button)viewTemp.findViewById(R.id.btn_tongyi));
        if(MySharedPreferences.getBuyStatus(ApplicationContext.getCurrentActivity())){
            // A number has already been bought, so the button is disabled and no listener is
            // attached.
            shenqingButton.setEnabled(false);
        } else {
            shenqingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new apply dialog is shown on the current activity's fragment manager,
                    // tagged with its simple class name. This dialog is not dismissed, so closing
                    // the apply dialog returns to these terms.
                    TonghuaHaomaShenqingFragment dialog = new TonghuaHaomaShenqingFragment();
                    dialog.show(ApplicationContext.getCurrentActivity().getFragmentManager(),
                            TonghuaHaomaShenqingFragment.class.getSimpleName());
                }
            });
        }

        ((Button)viewTemp.findViewById(R.id.btn_butongyi)).setOnClickListener(new View.OnClickListener() {
            // Declining only closes the terms dialog; nothing is recorded.
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


}
