package com.xy.chat.app.aschat.api;

/**
 * The session's api object that ApplicationService holds for its bound clients; they call no
 * member of it.
 */
public class Api {
}
