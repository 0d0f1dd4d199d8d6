// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// The media a call offers or answers with. Only the audio count is used: a confirmed call gets
// that many active audio lines. Video and flags are taken and not kept.
package org.pjsip.pjsua2;

public class CallSetting {

    private long audioCount = 1;

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(long videoCount) {
    }

    public void setFlag(long flag) {
    }

    long getAudioCount() {
        return audioCount;
    }
}
