/*
 * Event with a single country code field, exactly like GetCountryCodeEvent.
 */
package com.xy.chat.app.aschat.event;

public class GetCountryCodeEvent2 extends Event {
    /**
     * 国家代码
     */
    public String code;
}
