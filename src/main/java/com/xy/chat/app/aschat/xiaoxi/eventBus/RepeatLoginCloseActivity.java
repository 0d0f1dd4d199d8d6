/*
 * Event with no fields, so only its type tells subscribers anything.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class RepeatLoginCloseActivity extends Event {
}
