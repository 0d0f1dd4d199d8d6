// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// An audio port. No sound flows in this stand-in: connecting ports and setting levels change
// nothing that can be heard.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : new AudioMedia();
    }

    public void startTransmit(AudioMedia sink) throws Exception {
    }

    public void adjustRxLevel(float level) throws Exception {
    }

    public void adjustTxLevel(float level) throws Exception {
    }
}
