/*
 * Event subclass carrying one public boolean flag, closeUserSearch, set by the poster.
 */
package com.xy.chat.app.aschat.wo.evenBus;

import com.xy.chat.app.aschat.event.Event;

// 关闭用户查找界面
public class CloseUserSearchEvent extends Event {
    public boolean closeUserSearch;

}
