/*
 * Field-less event that relies only on its type and extras.
 */
package com.xy.chat.app.aschat.event;

public class OnSipLoginEvent extends Event {
}
