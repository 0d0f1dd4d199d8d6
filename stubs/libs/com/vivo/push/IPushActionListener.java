// Stand-in for the vivo push SDK's IPushActionListener (vendor SDK, not served by a registry).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
