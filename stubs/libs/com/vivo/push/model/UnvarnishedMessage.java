// Stand-in for the vivo push SDK's UnvarnishedMessage (vendor SDK, not served by a registry):
// a pass-through message; no service delivers one here.
package com.vivo.push.model;

public class UnvarnishedMessage {
}
