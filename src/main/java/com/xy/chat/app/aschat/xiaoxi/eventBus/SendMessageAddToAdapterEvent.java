/*
 * Event carrying one public long id and no behaviour of its own.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class SendMessageAddToAdapterEvent extends Event {

    public long id;

}
