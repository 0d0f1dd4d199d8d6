/*
 * Checks three small helpers as pure functions: slider-to-level conversion and back, insertion of
 * a size suffix into a picture path, and the per-key draft store.
 */
package com.xy.chat.app.aschat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Volume slider levels, the "-small"/"-medium" picture names, and the per-chat drafts. */
@RunWith(RobolectricTestRunner.class)
public class SupportUtilsTest {

    @Test
    public void sliderValueAndSignalLevelConvertBothWays() {
        // Slider 80 maps to full level 1.0 and 0 maps to silence, so slider values above 80 give
        // levels above 1.0.
        assertEquals(1.0f, SoundUtils.fromSliderValueToSignalLevel(80), 0f);
        assertEquals(0f, SoundUtils.fromSliderValueToSignalLevel(0), 0f);
        assertEquals(80, (int) SoundUtils.fromSignalLevelToSliderValue(1.0f));
        // The (int) cast truncates, so each round trip over 0..100 must land on or just above the
        // whole slider value, never just below it.
        for (int slider = 0; slider <= 100; slider++) {
            float level = SoundUtils.fromSliderValueToSignalLevel(slider);
            assertEquals(slider, (int) SoundUtils.fromSignalLevelToSliderValue(level));
        }
    }

    @Test
    public void variantNameGoesBeforeTheExtensionOfTheLastSegment() {
        assertEquals("http://203.0.113.10:9085/obs/a/b-small.jpg",
                FileUtils.assembleFileName("http://203.0.113.10:9085/obs/a/b.jpg", "-small"));
        // The dot in the "2020.05" directory is ignored; only a dot in the last path segment
        // counts, and a segment without one gets the suffix at its end.
        assertEquals("img/2020.05/photo-medium.png", FileUtils.assembleFileName("img/2020.05/photo.png", "-medium"));
        assertEquals("http://203.0.113.10:9085/obs/noext-small",
                FileUtils.assembleFileName("http://203.0.113.10:9085/obs/noext", "-small"));
    }

    @Test
    public void draftIsKeptPerChatKey() {
        SaveTextNotSentUtils.save("101#1", "hello");
        SaveTextNotSentUtils.save("202#2", "group draft");
        assertEquals("hello", SaveTextNotSentUtils.get("101#1"));
        assertEquals("group draft", SaveTextNotSentUtils.get("202#2"));
        assertNull(SaveTextNotSentUtils.get("303#1"));
        // Saving an empty string stores "" rather than removing the entry, and other keys keep
        // their drafts.
        SaveTextNotSentUtils.save("101#1", "");
        assertEquals("", SaveTextNotSentUtils.get("101#1"));
        assertEquals("group draft", SaveTextNotSentUtils.get("202#2"));
    }
}
