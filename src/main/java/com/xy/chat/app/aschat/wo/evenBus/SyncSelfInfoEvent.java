package com.xy.chat.app.aschat.wo.evenBus;

import com.xy.chat.app.aschat.event.Event;

/**
 * 自己信息同步事件
 */
public class SyncSelfInfoEvent extends Event{
}
