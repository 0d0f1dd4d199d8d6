/*
 * Checks PinYinKit. filledData sorts a contact list in place by each name's section letter and
 * marks the first contact of each section. getPositionForSection finds where a side-bar letter's
 * section starts in that sorted list.
 */
package com.xy.chat.app.aschat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contacts list order and the positions the side bar jumps to. */
@RunWith(RobolectricTestRunner.class)
public class PinYinKitTest {

    /**
     * Builds a contact with only a name, since the sort works from the name alone.
     */
    private static Lianxiren contact(String name) {
        Lianxiren lianxiren = new Lianxiren();
        lianxiren.setLianxirenName(name);
        return lianxiren;
    }

    @Test
    public void contactsAreSortedInPlaceBySectionWithOthersLast() throws Exception {
        List<Lianxiren> list = new ArrayList<>(Arrays.asList(
                contact("张三"), contact("123"), contact("bob"), contact("安娜"), contact("Zoe"), contact("陈晨")));
        List<Lianxiren> sorted = PinYinKit.filledData(list);

        // filledData returns the same list it sorted, not a copy.
        assertSame(list, sorted);
        List<String> names = new ArrayList<>();
        List<String> letters = new ArrayList<>();
        for (Lianxiren l : list) {
            names.add(l.getLianxirenName());
            letters.add(l.getSortLetters());
        }
        // A Chinese name and a Latin name can share section Z, while a name starting with a digit
        // goes to # at the end.
        assertEquals(Arrays.asList("安娜", "bob", "陈晨", "张三", "Zoe", "123"), names);
        assertEquals(Arrays.asList("A", "B", "C", "Z", "Z", "#"), letters);
        // getLetter is true only on the first contact of each section, so the second Z row reads
        // false and the # row true.
        assertTrue(list.get(3).getLetter());
        assertFalse(list.get(4).getLetter());
        assertTrue(list.get(5).getLetter());
    }

    @Test
    public void sectionPositionIsTheFirstContactOfThatLetterOrMinusOne() throws Exception {
        List<Lianxiren> list = new ArrayList<>(Arrays.asList(
                contact("赵六"), contact("#tag"), contact("王五"), contact("张三"), contact("Wendy")));
        PinYinKit.filledData(list);

        // Sorted, the two W names come first, so W starts at 0 and Z at 2. The name starting with
        // # sorts to section # at position 4, and A, which has no contacts, gives -1.
        assertEquals(0, PinYinKit.getPositionForSection(list, 'W'));
        assertEquals(2, PinYinKit.getPositionForSection(list, 'Z'));
        assertEquals(4, PinYinKit.getPositionForSection(list, '#'));
        assertEquals(-1, PinYinKit.getPositionForSection(list, 'A'));
    }
}
