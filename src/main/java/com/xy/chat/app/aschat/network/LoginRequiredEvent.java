/*
 * Event type holding a BusinessException in a public field that starts as null.
 */
package com.xy.chat.app.aschat.network;

import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.exception.BusinessException;

/**
 * 登录错误事件
 */
public class LoginRequiredEvent extends Event{
    public BusinessException exception = null;
}
