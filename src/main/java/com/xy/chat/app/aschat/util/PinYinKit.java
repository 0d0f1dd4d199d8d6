package com.xy.chat.app.aschat.util;

import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 联系人按拼音排序与分组（侧边字母栏）。
 * A contact's section letter is the first letter of its name's pinyin, upper case; names that do
 * not start with a letter or a Chinese character go to "#", which comes after "Z".
 */
public class PinYinKit {

    /**
     * Sorts the given list in place by section and pinyin, sets each contact's sort letter, marks
     * the first contact of each section, and returns the same list.
     */
    public static List<Lianxiren> filledData(List<Lianxiren> list) throws BadHanyuPinyinOutputFormatCombination {
        final Map<Lianxiren, String> pinyins = new IdentityHashMap<>();
        for (Lianxiren lianxiren : list) {
            String pinyin = toPinyin(lianxiren.getLianxirenName());
            pinyins.put(lianxiren, pinyin);
            char first = pinyin.isEmpty() ? '#' : pinyin.charAt(0);
            lianxiren.setSortLetters(first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#");
        }
        Collections.sort(list, new Comparator<Lianxiren>() {
            @Override
            public int compare(Lianxiren a, Lianxiren b) {
                boolean aOther = "#".equals(a.getSortLetters());
                boolean bOther = "#".equals(b.getSortLetters());
                if (aOther != bOther) {
                    return aOther ? 1 : -1;
                }
                return pinyins.get(a).compareTo(pinyins.get(b));
            }
        });
        String previous = null;
        for (Lianxiren lianxiren : list) {
            lianxiren.setLetter(!lianxiren.getSortLetters().equals(previous));
            previous = lianxiren.getSortLetters();
        }
        return list;
    }

    /** The position of the first contact in the section, or -1 when the section is empty. */
    public static int getPositionForSection(List<Lianxiren> list, char section) {
        for (int i = 0; i < list.size(); i++) {
            String sortLetters = list.get(i).getSortLetters();
            if (sortLetters != null && sortLetters.charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    /** Each Chinese character becomes its (first) pinyin; other characters stay. Upper case. */
    private static String toPinyin(String name) throws BadHanyuPinyinOutputFormatCombination {
        if (name == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        for (char c : name.trim().toCharArray()) {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(String.valueOf(c).toUpperCase(Locale.ROOT));
            }
        }
        return sb.toString();
    }
}
