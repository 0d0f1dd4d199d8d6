package com.xy.chat.app.aschat.event;

/**
 * 唤醒锁不存在：解锁不存在时，触发事件
 */
public class NotifyAcquireUnlockedEvent extends Event{
}
