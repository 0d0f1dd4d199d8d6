/*
 * Lazily created singleton around the system AudioManager for voice calls. Audio focus is
 * requested on the voice-call stream and abandoned with one shared listener. Focus changes toggle
 * the PJSIP account's audio device and restore mode, mute and speaker from the CallInfoUtils
 * flags. A becoming-noisy receiver resets the mode when headphones are unplugged. The AudioManager
 * and the receiver's context are both taken from ApplicationContext's current activity.
 */
package com.xy.chat.app.aschat.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.util.CallInfoUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;

public class AudioServerManager {
    /**
     * This initializer runs when the single instance is built, so the first getInstance needs a
     * non-null current activity.
     */
    private AudioManager audioManager = (AudioManager) ApplicationContext.getCurrentActivity().getSystemService(Context.AUDIO_SERVICE);
    private static AudioServerManager audioServerManager;

    private AudioServerManager() {

    }

    public static AudioServerManager getInstance() {
        if (audioServerManager == null) {
            audioServerManager = new AudioServerManager();
        }
        return audioServerManager;
    }

    public boolean requestAudioFocus() {
        // AUDIOFOCUS_GAIN asks for long-term focus; only AUDIOFOCUS_REQUEST_GRANTED yields true,
        // and any other result yields false.
        int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public void abandonAudio() {
        audioManager.abandonAudioFocus(afChangeListener);
    }

    /**
     * The same listener instance is passed to both request and abandon, because abandonAudioFocus
     * matches the listener that was registered.
     */
    public AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes not handled here, such as transient loss with ducking allowed, change
            // nothing.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                //短暂丢失焦点，关闭音频设备

                PjsipManager.getInstance().getAccount().setNoDev();

            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                //当其他应用申请焦点之后又释放焦点会触发此回调

                PjsipManager.getInstance().getAccount().setEnabledDev();
                // After focus returns, communication mode is set and the saved mute and speaker
                // choices are re-applied from CallInfoUtils.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (CallInfoUtils.isMicrophoneMute) {
                    audioManager.setMicrophoneMute(true);
                } else {
                    audioManager.setMicrophoneMute(false);
                }
                if (CallInfoUtils.isSpeakerphoneOn) {
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                //永久丢失焦点，除非重新主动申请焦点，否则不会获得

                audioManager.abandonAudioFocus(afChangeListener);
            }
        }
    };


    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents other than becoming-noisy are ignored.
            if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) return;
            //拔出耳机
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // After unplugging, the mode drops to MODE_NORMAL and the speaker follows the
            // CallInfoUtils flag.
            if (CallInfoUtils.isSpeakerphoneOn) {
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
        }
    };

    public void registerHeadsetPlugReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The receiver is registered on the current activity, so unregistering should happen while
        // that same activity is current.
        ApplicationContext.getCurrentActivity().registerReceiver(headsetPlugReceiver, filter);
    }

    public void unRegisterHeadsetPlugReceiver() {

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver not registered on
            // that context, and that exception is swallowed, so an extra or unmatched call does
            // nothing.
            ApplicationContext.getCurrentActivity().unregisterReceiver(headsetPlugReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * true routes to the loudspeaker in MODE_NORMAL; false routes to the earpiece in
     * MODE_IN_COMMUNICATION.
     */
    public void voicePlayerMode(boolean voicePlayMode) {
        if (!voicePlayMode) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public void setVoicePlayMode(boolean isReceiverPlay, boolean isReal) {
        // During a call nothing changes, not even the saved preference.
        if (!CallManager.getInstance().inCalling()) {
            // The stored value is the inverse of isReceiverPlay. For example, (true, true) outside
            // a call saves false and then routes to the earpiece in MODE_IN_COMMUNICATION; isReal
            // false only saves the preference.
            MySharedPreferences.setVoicePlayMode(ApplicationContext.getCurrentActivity(), !isReceiverPlay);
            if (isReal) {
                voicePlayerMode(!isReceiverPlay);
            }
        }
    }
}
