package com.xy.chat.app.aschat.wo.evenBus;

import com.xy.chat.app.aschat.event.Event;

/**
 * 自己信息重新加载事件
 */
public class SelfInfoReloadEvent extends Event {


}
