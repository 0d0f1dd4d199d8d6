/*
 * Field-less event; its meaning comes from its type and extras.
 */
package com.xy.chat.app.aschat.event;

public class OnCallAcceptEvent extends Event {
}
