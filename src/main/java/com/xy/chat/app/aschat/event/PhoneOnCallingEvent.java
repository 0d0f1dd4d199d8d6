package com.xy.chat.app.aschat.event;

/**
 * 通话中
 */
public class PhoneOnCallingEvent extends Event {
}
