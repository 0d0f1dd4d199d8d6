/*
 * Shows a full-screen guide on setting up notifications and background running for the app on the
 * user's phone brand, together with a matching screenshot and a button that opens system settings.
 * The device manufacturer string is read once into a field. It is compared by exact,
 * case-sensitive equality against five brand names in the text, image and settings-button paths.
 * Any other brand gets a fallback message, no image, and the per-app details screen.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;

/**
 * @describe：说明书fragment
 */

public class ManualFragment extends MatchParentDialogFragment {

    private View view;
    /**
     * Build.MANUFACTURER is fixed for the device, so reading it once at construction serves every
     * later comparison. Because equals needs the exact spelling and case, a brand reported in a
     * different case than written here falls to the default branch.
     */
    private String currentManufacturer = android.os.Build.MANUFACTURER;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in a field because both loaders look up their widgets through
        // it, so they must run after this line.
        view = inflater.inflate(R.layout.wo_manual, null);

        loadManualByManufacturer();

        loadImageByManufacturer();

        events(view);

        return view;
    }

    /**
     * 根据手机品牌显示不同的图片
     */
    private void loadImageByManufacturer() {
        ImageView settingImageView = (ImageView) view.findViewById(R.id.settingImage);
        // This stays null when no brand matches, so setImageDrawable below clears the image
        // instead of keeping a stale one.
        Drawable settingImage = null;
        if (currentManufacturer.equals("HUAWEI")) {
            // Drawables are loaded with the app's current activity as context, not with this
            // fragment's own context.
            settingImage = ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.huawei_setting);
        } else if (currentManufacturer.equals("Xiaomi")) {
            settingImage = ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.xiaomi_setting);
        } else if (currentManufacturer.equals("OPPO")) {
            settingImage = ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.oppo_setting);
        } else if (currentManufacturer.equals("vivo")) {
            settingImage = ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.vivo_setting);
        } else if (currentManufacturer.equals("samsung")) {
            settingImage = ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.sanxing_setting);
        }
        settingImageView.setImageDrawable(settingImage);
    }

    /**
     * 根据手机品牌显示不同的说明书
     */
    private void loadManualByManufacturer() {
        TextView view1 = (TextView) view.findViewById(R.id.manualContent);
        StringBuilder sb = new StringBuilder();
        sb.append("");
        // Each brand branch starts with a pointer to the top-right settings button, then lists
        // numbered steps, one per line.
        if (currentManufacturer.equals("HUAWEI")) {
            sb.append("点击右上角\"设置\"按钮\n");
            sb.append("1、通知管理->打开允许通知\n");
            sb.append("2、通知管理->Azp消息->打开横幅通知、打开锁屏通知、打开铃声\n");
            sb.append("3、手动打开设置->应用->应用启动管理->Azp讯聊自动管理关闭、打开允许后台活动\n");
        } else if (currentManufacturer.equals("Xiaomi")) {
            sb.append("点击右上角\"设置\"按钮\n");
            sb.append("1、通知管理->打开允许通知\n");
            sb.append("2、通知管理->Azp消息->打开允许通知、打开悬浮通知、打开锁屏通知、打开声音\n");
            sb.append("3、省电策略->选择无限制\n");
        } else if (currentManufacturer.equals("OPPO")) {
            sb.append("点击右上角\"设置\"按钮\n");
            sb.append("1、耗电保护->允许后台运行\n");
            sb.append("2、通知管理->打开允许通知\n");
            sb.append("3、通知管理->Azp消息->打开允许通知->打开在状态栏上显示、打开在锁屏上显示、打开在屏幕顶部显示、打开铃声\n");
            sb.append("4、手动打开设置->电池->应用速冻->关闭Azp讯聊\n");
        } else if (currentManufacturer.equals("vivo")) {
            sb.append("点击右上角\"设置\"按钮\n");
            sb.append("1、通知->打开允许通知、关闭接受智能通知控制、打开在顶部预览、打开锁屏显示\n");
            sb.append("2、通知->Azp消息->打开允许通知、关闭接受智能通知控制、重要程度--强、打开勿扰时允许提醒\n");
            sb.append("3、手动打开设置->电池->后台高耗电->打开Azp讯聊\n");
        } else if (currentManufacturer.equals("samsung")) {
            sb.append("点击右上角\"设置\"按钮\n");
            sb.append("1、常规管理->电池->未监视的应用程序->添加应用程序->选择Azp讯聊\n");
        } else {
            // This is the fallback for any other manufacturer: it asks the user to report their
            // brand through contacts.
            sb.append("如果你使用的手机品牌没有对应设置，可以在联系人中联系Azp客户反馈情况，竭诚为你服务！");
        }

        view1.setText(sb.toString());
    }

    /**
     * 绑定事件
     */
    private void events(View view) {
        ((ImageView) view.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualFragment.this.dismiss();
            }
        });
        ((TextView) view.findViewById(R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualFragment.this.dismiss();
            }
        });
        ((TextView) view.findViewById(R.id.applicationSetting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = ApplicationContext.getCurrentActivity();
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // For this one brand, the button opens the top-level system settings screen
                // instead of the app's own details page.
                if (currentManufacturer.equals("samsung")) {
                    intent = new Intent(Settings.ACTION_SETTINGS);
                } else {
                    // On API 9 and up, the app details screen is opened for this package through a
                    // package URI. The older branch targets the settings app's installed-app
                    // details activity by class name, passing the package as an extra.
                    if (Build.VERSION.SDK_INT >= 9) {
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    } else if (Build.VERSION.SDK_INT <= 8) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                        intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
                    }
                }
                // The context used is the current activity, not this fragment's host.
                context.startActivity(intent);

            }
        });
    }
}
