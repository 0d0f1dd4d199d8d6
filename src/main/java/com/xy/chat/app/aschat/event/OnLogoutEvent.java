package com.xy.chat.app.aschat.event;

/**
 * 退出
 */
public class OnLogoutEvent extends Event {
}
