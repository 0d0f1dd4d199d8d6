/*
 * Event with a friend id, zero by default, and a receive date, null by default.
 */
package com.xy.chat.app.aschat.fragment;

import com.xy.chat.app.aschat.event.Event;

import java.util.Date;

/**
 * 标记文本跟图片消息为已读
 */
public class OnMarkTextAndPictureAsReadEvent extends Event {
    public long friendId;
    /**
     * 消息接收时间
     */
    public Date receiveDate;
}
