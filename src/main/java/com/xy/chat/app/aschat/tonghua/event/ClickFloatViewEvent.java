/*
 * Marker event with no fields, signalling a click on the floating view.
 */
package com.xy.chat.app.aschat.tonghua.event;

import com.xy.chat.app.aschat.event.Event;

public class ClickFloatViewEvent extends Event
{
    // 点击悬浮框事件
}
