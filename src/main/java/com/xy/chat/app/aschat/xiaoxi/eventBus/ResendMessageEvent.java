/*
 * Carries one long id, which SendMessageEventBus uses to load the stored Message it resends.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class ResendMessageEvent extends Event {

    public long id;

}
