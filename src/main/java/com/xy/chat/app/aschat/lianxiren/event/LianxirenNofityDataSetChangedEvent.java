package com.xy.chat.app.aschat.lianxiren.event;

import com.xy.chat.app.aschat.event.Event;

/**
 * 联系人数据变更事件。
 * 
 */
public class LianxirenNofityDataSetChangedEvent extends Event {

}
