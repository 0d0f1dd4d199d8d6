/*
 * Switches a voice bubble's inner icon between a running playback animation and a static stopped
 * image.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;

/**
 * 公用方法工具
 */
public class QunfaAdapterUtils {

    /**
     * 更新voiceMessage  UI状态
     *
     * @param linearLayout
     */
    public static void updateVoiceMessageUIPlayingState(LinearLayout linearLayout, boolean isPlaying) {
        // Bubbles without the inner image are left untouched. Any running animation is stopped
        // first so a recycled bubble does not keep animating. Playing sets and starts the
        // animation drawable fetched from resources; otherwise the stop image is set.
        ImageView imageViewYuyinInner = linearLayout.findViewById(R.id.linearLayoutYuyinInnerImageView);
        if (imageViewYuyinInner != null) {
            //把原来的关闭
            if (imageViewYuyinInner.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) imageViewYuyinInner.getDrawable();
                animationDrawable.stop();
            }
            if (isPlaying) {
                AnimationDrawable animationDrawable = (AnimationDrawable) ApplicationContext.getCurrentActivity().getResources().getDrawable(R.drawable.chat_item_voice_playing_animation);
                imageViewYuyinInner.setImageDrawable(animationDrawable);
                animationDrawable.start();
            } else {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) ApplicationContext.getCurrentActivity().getResources().getDrawable(R.drawable.chat_item_voice_play_stop_state);
                imageViewYuyinInner.setImageDrawable(bitmapDrawable);
            }

        }
    }


}
