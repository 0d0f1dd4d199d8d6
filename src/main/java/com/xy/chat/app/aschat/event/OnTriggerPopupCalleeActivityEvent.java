/*
 * Event with one string field, remoteUri, which is null until assigned.
 */
package com.xy.chat.app.aschat.event;

public class OnTriggerPopupCalleeActivityEvent extends Event {
    /**
     * 对端sip账号id
     */
    public String remoteUri;
}
