/*
 * Event carrying a single message id, which is zero until set.
 */
package com.xy.chat.app.aschat.fragment;

import com.xy.chat.app.aschat.event.Event;

public class OnInvokeMarkVoiceAsReadEvent extends Event {
    public long messageId;
}
