package com.xy.chat.app.aschat.xiaoxi.adapter;

/**
 * Called back by AdapterDataStore once a page of messages is loaded: result is the loaded
 * message ids, or a JSON object with the row to select after paging.
 */
public interface InterfaceResponseHandler {

    void onSuccess(Object result);
}
