package com.dorridex.android.common.media.audio;

import java.util.HashMap;
import java.util.Map;

/**
 * Prepends an ADTS header to raw AAC frames.
 */

public class AACAdtsUtils {
    private static final Map<Integer, Integer> SampleRateToAdtsSamplingFrequencyIndex = new HashMap<>();

    static {
        SampleRateToAdtsSamplingFrequencyIndex.put(44100, 4);
        SampleRateToAdtsSamplingFrequencyIndex.put(8000, 11);
    }

    /**
     * Only 44100 and 8000 are mapped. Any other rate unboxes null and throws NullPointerException.
     */
    public static byte[] addADTStoPacket(int sampleRateInHz, byte[] data, int dataSize) {
        if (data == null) {
            return null;
        }
        //adts frame header 7 bytes
        final int headerSize = 7;
        byte[] packet = new byte[data.length + headerSize];
        System.arraycopy(data, 0, packet, headerSize, data.length);
        int profile = 2;// AAC LC
        int samplingFrequencyIndex = SampleRateToAdtsSamplingFrequencyIndex.get(sampleRateInHz);
        int channelConfig = 1;
        // The frame length that the header carries counts the header's own 7 bytes too.
        int frameLength = dataSize + headerSize;

        // fill in ADTS data
        packet[0] = (byte) (0xFF);
        packet[1] = (byte) (0xF9);
        // Profile is stored minus one. For 44100 Hz: (1<<6)+(4<<2)+0 = 0x50.
        packet[2] = (byte) (((profile - 1) << 6) + (samplingFrequencyIndex << 2) + (channelConfig >> 2));
        // The 13-bit length field is split: two bits here, eight in byte 4, three in byte 5.
        packet[3] = (byte) (((channelConfig & 3) << 6) + (frameLength >> 11));
        packet[4] = (byte) ((frameLength & 0x7FF) >> 3);
        packet[5] = (byte) (((frameLength & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
        return packet;
    }
}
