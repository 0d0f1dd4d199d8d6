/*
 * Platform DialogFragment shown full-screen with a white background and no title, drawn under the
 * status bar with dark status icons. show and dismiss both use commits that allow state loss, so
 * calling them after the activity has saved its state does not throw. It also declares a callback
 * interface for an OK or cancel choice.
 */
package com.xy.chat.app.aschat.fragment;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.xy.chat.app.aschat.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class MatchParentDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the MyDialog style theme with the normal dialog style.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // requestFeature must come before super.onActivityCreated, which sets the dialog's content
        // view, because requesting a window feature after content is added throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);

        // 0xffffffff is opaque white in ARGB, which replaces the themed window background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Lets content extend under the status bar and asks for dark status-bar icons, a flag that
        // needs API 23.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            @SuppressLint("PrivateApi")
            Class clz = Class.forName("android.support.v4.app.DialogFragment");
            Constructor cnst = clz.getConstructor();
            Object obj = cnst.newInstance(new Object[]{});

            Field mDismissed = clz.getDeclaredField("mDismissed");
            mDismissed.setAccessible(true);
            mDismissed.set(obj, false);
            Field mShownByMe = clz.getDeclaredField("mShownByMe");
            mShownByMe.setAccessible(true);
            mShownByMe.set(obj, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Adds this fragment under the given tag with a commit that allows state loss, instead of
        // calling super.show.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    /**
     * Callback with one method for confirming and one for cancelling.
     */
    public interface DialogFragmentCallback {

        void callbackOk();

        void callbackCancel();

    }
}
