/*
 * Event carrying one public int, number, and no behaviour of its own.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class SelectPhotoEvent extends Event {

    public int number;

}
