/*
 * Marker event with no fields, asking for more virtual numbers to load.
 */
package com.xy.chat.app.aschat.tonghua.event;

import com.xy.chat.app.aschat.event.Event;

public class LoadVirtualNumberEvent extends Event
{
    // 加载更多虚拟号码
}
