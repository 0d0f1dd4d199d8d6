/*
 * Event carrying a call id, null by default, and a disconnect reason.
 */
package com.xy.chat.app.aschat.event;

public class OnCallDisconnectedEvent extends Event {
  /**
   * 通话Id
   */
  public String callId = null;
  /**
   * 原因：挂断、取消、被拒绝、无应答、暂时不可用、正在通话中、失败、网络原因
   */
  public String reason;
}
