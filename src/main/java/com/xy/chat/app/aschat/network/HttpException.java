/*
 * Checked exception with the usual three constructors: none, a message, or a cause.
 */
package com.xy.chat.app.aschat.network;

public class HttpException extends Exception {



    public HttpException() {
        super();
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
