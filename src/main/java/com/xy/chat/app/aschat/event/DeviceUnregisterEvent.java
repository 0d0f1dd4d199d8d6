package com.xy.chat.app.aschat.event;

/**
 * 设备注销
 */
public class DeviceUnregisterEvent extends Event{
}
