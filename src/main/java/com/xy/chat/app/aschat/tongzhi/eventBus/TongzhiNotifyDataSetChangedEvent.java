/*
 * TongzhiFragment handles this event by calling notifyDataSetChanged on its adapter.
 */
package com.xy.chat.app.aschat.tongzhi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class TongzhiNotifyDataSetChangedEvent extends Event {

    //此事件没有属性,只是通知刷新适配器
}
