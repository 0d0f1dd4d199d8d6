/*
 * Switches the icon inside a voice message row between a running playing animation and a still
 * stop image.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;

public class AnimationUtils {

    /**
     * 更改语音消息的播放状态
     *
     * @param layout
     * @param act
     */
    public static void updateVoiceMessageUIPlayingState(LinearLayout layout, boolean act) {
        // Rows without this inner image are left untouched.
        final ImageView img_inner = (ImageView) layout.findViewById(R.id.linearLayoutYuyinInnerImageView);
        if (img_inner == null) return;
        // Any running animation is stopped first, so switching state never leaves the old drawable
        // animating.
        if(img_inner.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) img_inner.getDrawable()).stop();
        }
        if (act) {
            // Drawables come from the current activity's resources. The casts assume the playing
            // resource is an animation list and the stop resource is a bitmap.
            AnimationDrawable d = (AnimationDrawable) ApplicationContext.getCurrentActivity().getResources().getDrawable(R.drawable.chat_item_voice_playing_animation);
            img_inner.setImageDrawable(d);
            d.start();
        } else {
            BitmapDrawable d = (BitmapDrawable) ApplicationContext.getCurrentActivity().getResources().getDrawable(R.drawable.chat_item_voice_play_stop_state);
            img_inner.setImageDrawable(d);
        }
    }
}
