/*
 * Event that makes TongzhiFragment reload and pass on isNewAddRequest.
 */
package com.xy.chat.app.aschat.tongzhi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class ReloadTongZhi extends Event {

    public boolean isNewAddRequest;
}
