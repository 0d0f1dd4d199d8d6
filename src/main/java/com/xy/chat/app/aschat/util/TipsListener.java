/*
 * Callback for dialog buttons: subclasses must implement define(), while cancel() does nothing by
 * default.
 */
package com.xy.chat.app.aschat.util;

public abstract class TipsListener {


    public abstract void define();

    public void cancel(){}
}
