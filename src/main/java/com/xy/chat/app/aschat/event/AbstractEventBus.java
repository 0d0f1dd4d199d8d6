/*
 * Subscribes or unsubscribes the subclass on the default EventBus; register() needs at least one
 * @Subscribe method there.
 */
package com.xy.chat.app.aschat.event;

import org.greenrobot.eventbus.EventBus;

/**
 * 事件处理器的基类：register()/unregister() 在默认EventBus上订阅/退订本对象。
 */
public abstract class AbstractEventBus {

    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }
}
