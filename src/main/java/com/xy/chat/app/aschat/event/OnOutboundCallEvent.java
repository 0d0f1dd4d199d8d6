/*
 * Event carrying a destination number and a call id that starts null.
 */
package com.xy.chat.app.aschat.event;

public class OnOutboundCallEvent extends Event {
    /**
     * 通话Id（尚不可知）
     */
    public String callId = null;
    /**
     * 被叫号码
     */
    public String destinationNumber;
}
