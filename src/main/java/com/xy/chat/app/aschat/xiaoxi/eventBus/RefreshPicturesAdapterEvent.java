/*
 * Event that carries one Folder in a public field and has no behaviour of its own.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.xiaoxi.bean.Folder;

public class RefreshPicturesAdapterEvent extends Event {

    public Folder folder;

}
