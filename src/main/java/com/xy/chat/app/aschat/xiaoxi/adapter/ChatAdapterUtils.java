/*
 * Switches the image of a voice message between its playing animation and its stopped picture.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;

public class ChatAdapterUtils {
    /**
     * 更新语音消息的播放状态显示
     *
     * @param rb        语音消息布局
     * @param isPlaying 是否正在播放
     */
    public static void updateVoiceMessageUIPlayingState(LinearLayout rb, boolean isPlaying) {
        ImageView iv = (ImageView) rb.findViewById(R.id.linearLayoutYuyinInnerImageView);
        if (iv != null) {
            // Any running animation is stopped before the image is replaced, so it does not keep
            // running after being detached.
            if (iv.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) iv.getDrawable();
                animationDrawable.stop();
            }
            if (isPlaying) {
                // A new animation drawable is loaded from the current activity's resources each
                // time and started after it is set on the view.
                AnimationDrawable voiceAnimationDrawable = (AnimationDrawable) ApplicationContext.getCurrentActivity().getResources().getDrawable(R.drawable.chat_item_voice_playing_animation);
                iv.setImageDrawable(voiceAnimationDrawable);
                voiceAnimationDrawable.start();
            } else {
                // Used when isPlaying is false. If the view has no such image, the method changes
                // nothing.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) ApplicationContext.getCurrentActivity().getResources().getDrawable(R.drawable.chat_item_voice_play_stop_state);
                iv.setImageDrawable(bitmapDrawable);
            }
        }
    }
}
