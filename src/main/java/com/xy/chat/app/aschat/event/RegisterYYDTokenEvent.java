/*
 * Marker event with no fields; only its type carries meaning.
 */
package com.xy.chat.app.aschat.event;

public class RegisterYYDTokenEvent extends Event {
}
