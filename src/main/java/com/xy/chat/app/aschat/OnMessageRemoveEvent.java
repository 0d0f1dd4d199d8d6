/*
 * Event carrying a message id; QunfaActivity removes that message from its adapter.
 */
package com.xy.chat.app.aschat;

import com.xy.chat.app.aschat.event.Event;

public class OnMessageRemoveEvent extends Event {
	
	public long id;
	
}
