package com.xy.chat.app.aschat.register;

import com.xy.chat.app.aschat.event.GetCountryCodeEvent2;

import org.greenrobot.eventbus.EventBus;

/**
 * The same picker for a second phone number field: posts GetCountryCodeEvent2.
 */
public class CountryCodeFragment2 extends CountryCodeFragment {

    @Override
    protected void postCode(String code) {
        GetCountryCodeEvent2 event = new GetCountryCodeEvent2();
        event.code = code;
        EventBus.getDefault().post(event);
    }
}
