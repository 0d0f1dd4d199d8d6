/*
 * Carries a flag saying whether network quality during a call is bad.
 */
package com.xy.chat.app.aschat.tonghua.event;

import com.xy.chat.app.aschat.event.Event;

// 通话过程中网络恶化提示
public class CallingNetWorkIsBadTipsEvent extends Event
{
    public boolean isBad;
}
