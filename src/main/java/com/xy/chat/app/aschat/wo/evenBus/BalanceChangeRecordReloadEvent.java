/*
 * Event subclass with no fields; subscribers react to its type alone.
 */
package com.xy.chat.app.aschat.wo.evenBus;

import com.xy.chat.app.aschat.event.Event;

public class BalanceChangeRecordReloadEvent extends Event {
}
