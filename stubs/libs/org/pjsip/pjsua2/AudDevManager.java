// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// The endpoint's sound devices. There is no sound card here: the device ids are only kept, and
// the device ports carry no sound.
package org.pjsip.pjsua2;

public class AudDevManager {

    /** Ids of the default capture and playback devices, and of "no device". */
    private static final int DEFAULT_CAPTURE = -1, DEFAULT_PLAYBACK = -2, NO_DEV = -3;

    private int captureDev = DEFAULT_CAPTURE;
    private int playbackDev = DEFAULT_PLAYBACK;
    private final AudioMedia captureDevMedia = new AudioMedia();
    private final AudioMedia playbackDevMedia = new AudioMedia();

    public void setNoDev() {
        captureDev = NO_DEV;
        playbackDev = NO_DEV;
    }

    public int getCaptureDev() throws Exception {
        return captureDev;
    }

    public void setCaptureDev(int captureDev) throws Exception {
        this.captureDev = captureDev;
    }

    public int getPlaybackDev() throws Exception {
        return playbackDev;
    }

    public void setPlaybackDev(int playbackDev) throws Exception {
        this.playbackDev = playbackDev;
    }

    public AudioMedia getCaptureDevMedia() throws Exception {
        return captureDevMedia;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return playbackDevMedia;
    }
}
