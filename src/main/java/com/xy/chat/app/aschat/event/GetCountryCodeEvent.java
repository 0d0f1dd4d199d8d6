/*
 * Event carrying a country code string in its public code field.
 */
package com.xy.chat.app.aschat.event;

public class GetCountryCodeEvent extends Event {
    /**
     * 国家代码
     */
    public String code;
}
