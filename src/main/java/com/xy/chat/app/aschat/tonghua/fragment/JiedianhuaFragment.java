/*
 * Shows an incoming-call screen as a full-screen dialog that rings with the device's default
 * ringtone until the user answers or dismisses it. The constructor takes the AudioManager, and
 * onCreateView switches audio to ringtone mode, starts a looping MediaPlayer and wires the buttons
 * through events(). Answering stops the ringtone and swaps the pre-answer layout for the in-call
 * one, while declining or hanging up dismisses the dialog. The player is stopped in
 * closeMeidaPlayer and released only in onDestroyView, and the back key is swallowed while the
 * screen is shown.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;

public class JiedianhuaFragment extends MatchParentDialogFragment {
    private View viewTemp;
    private MediaPlayer player;
    private AudioManager audioManager;
    private boolean speaker = false;


    public JiedianhuaFragment(){
        // Reads the audio service from whichever activity is current when the object is built, so
        // an instance must be created while an activity is registered there.
        audioManager = (AudioManager) ApplicationContext.getCurrentActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewTemp = inflater.inflate(R.layout.callee_layout, null);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(false);

        // MediaPlayer.create returns null when the URI cannot be prepared, for example when no
        // default ringtone is set; in that case the screen still appears, without sound.
        player = MediaPlayer.create(getActivity(), getSystemDefultRingtoneUri());
        if (player != null) {
            player.setLooping(true);
            player.start();
        }

        events();
        return viewTemp;
    }

    private Uri getSystemDefultRingtoneUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE);
    }

    public void events() {
        ImageView jietong = (ImageView) viewTemp.findViewById(R.id.iv_jujue);
                jietong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JiedianhuaFragment.this.dismiss();
            }
        });

        viewTemp.findViewById(R.id.iv_jieshou).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping before the layouts swap ends the ringtone; the player is kept rather
                // than released until the view is destroyed.
                closeMeidaPlayer();
                viewTemp.findViewById(R.id.ly_jietongqian).setVisibility(View.GONE);
                viewTemp.findViewById(R.id.ly_jietonghou).setVisibility(View.VISIBLE);
            }
        });

        viewTemp.findViewById(R.id.iv_guaduan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JiedianhuaFragment.this.dismiss();
            }
        });


        final ImageView mainti = (ImageView) viewTemp.findViewById(R.id.iv_mianti);
        mainti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag first, then picks the icon and routes audio to or from
                // the speakerphone to match the new value.
                speaker = !speaker;
                Drawable drawable;
                if(speaker){
                    drawable = getActivity().getResources().getDrawable(R.drawable.kuoyin);
                }else{
                    drawable = getActivity().getResources().getDrawable(R.drawable.kuoyinon);
                }
                mainti.setImageDrawable(drawable);
                if(speaker) {
                    audioManager.setSpeakerphoneOn(true);
                }else{
                    audioManager.setSpeakerphoneOn(false);
                }

            }
        });
    }

    private void closeMeidaPlayer() {
        if (player != null) {
            player.setLooping(false);
            player.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ///设置返回键无效
        getView().setFocusableInTouchMode(true);
        // Focus is needed so that this root view receives the key events; only a BACK key-down is
        // consumed, and every other key falls through with false.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeMeidaPlayer();
        // Releasing and clearing the field here turns the later closeMeidaPlayer call in onDestroy
        // into a no-op, so a released player is never stopped.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeMeidaPlayer();
    }
}
