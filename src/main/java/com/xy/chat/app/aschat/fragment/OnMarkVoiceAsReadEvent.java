/*
 * Event carrying one message id as a long, zero until assigned.
 */
package com.xy.chat.app.aschat.fragment;

import com.xy.chat.app.aschat.event.Event;

public class OnMarkVoiceAsReadEvent extends Event {
    public long messageId;
}
