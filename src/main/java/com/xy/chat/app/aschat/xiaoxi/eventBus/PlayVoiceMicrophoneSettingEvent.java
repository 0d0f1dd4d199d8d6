/*
 * Event that carries no data, because the constructor adds nothing to Event.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

/**
 * 设置听筒、扬声器播放
 */
public class PlayVoiceMicrophoneSettingEvent extends Event {

    public PlayVoiceMicrophoneSettingEvent() {
        super();
    }
}
