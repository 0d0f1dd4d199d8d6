/*
 * Event subclass carrying one public string, filePath, for subscribers to read.
 */
package com.xy.chat.app.aschat.wo.evenBus;

import com.xy.chat.app.aschat.event.Event;

public class ShoucangFileDownloadEvent extends Event {
    public String filePath;
}
