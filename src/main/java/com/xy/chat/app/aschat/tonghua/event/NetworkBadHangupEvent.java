package com.xy.chat.app.aschat.tonghua.event;

import com.xy.chat.app.aschat.event.Event;

// 因网络不佳挂断事件
public class NetworkBadHangupEvent extends Event
{
    // 网络不佳挂断
}
