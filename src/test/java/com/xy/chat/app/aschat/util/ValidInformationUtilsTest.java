/*
 * Checks the field validators used by the register and login screens at the edges of their rules,
 * using only hard-coded strings.
 */
package com.xy.chat.app.aschat.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The field rules that the register and login screens check before they call the server. */
@RunWith(RobolectricTestRunner.class)
public class ValidInformationUtilsTest {

    @Test
    public void accountNeedsLettersAndDigitsWithoutThreeInARow() {
        // Two digits then a letter ("ab11c1") pass, while three digits in a row ("ab111c") fail;
        // all-digit and all-letter accounts fail too.
        assertTrue(ValidInformationUtils.validAccount("ab11c1"));
        assertFalse(ValidInformationUtils.validAccount("ab111c"));
        assertFalse(ValidInformationUtils.validAccount("123456"));
        assertFalse(ValidInformationUtils.validAccount("abcdef"));
        // A 14-character mix with no digit run still fails, so the mix rule alone does not decide
        // validity.
        assertFalse(ValidInformationUtils.validAccount("a1b2c3d4e5f6g7"));
    }

    @Test
    public void phoneCodePasswordAndNicknameLengths() {
        // Each rule is shown just below and at its limit: 6 digits pass for phone and code, 5 do
        // not; passwords of 5 and 21 characters fail; a blank or 14-character nickname fails.
        assertFalse(ValidInformationUtils.validPhone("12345"));
        assertTrue(ValidInformationUtils.validPhone("123456"));
        assertTrue(ValidInformationUtils.validCode("123456"));
        assertFalse(ValidInformationUtils.validCode("12345"));
        assertFalse(ValidInformationUtils.validPassword("abc12"));
        assertFalse(ValidInformationUtils.validPassword("a1234567890123456789x"));
        assertFalse(ValidInformationUtils.validNickname("   "));
        assertFalse(ValidInformationUtils.validNickname("12345678901234"));
    }
}
