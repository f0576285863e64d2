/*
 * Turns text into pinyin, one character at a time, either as whole syllables or as their first
 * letters. Characters with no pinyin reading pass through unchanged. Both public methods share one
 * lookup helper and one output format.
 */
package com.elbefen.imstarrtc.helper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** Pinyin of Chinese text (lower case, no tones); other characters are kept as they are. */
public class ToFistLetter {
    /**
     * Configured once in the static block before any lookup, then shared by every call.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes the vowel ü as the letter v.
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private static String pinyinOf(char c) {
        try {
            // The lookup gives null for characters that are not Chinese, and several readings for
            // a character that has more than one; only the first reading is used.
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (all != null && all.length > 0) return all[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return null;
    }

    /** "张三a" gives "zhangsana". */
    public static String getPinYin(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String py = pinyinOf(c);
            sb.append(py != null ? py : String.valueOf(c));
        }
        return sb.toString();
    }

    /** "张三a" gives "zsa". */
    public static String getAllFirstLetter(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String py = pinyinOf(c);
            // Both branches are chars, so a character without a reading, such as 'a', is appended
            // as itself.
            sb.append(py != null && !py.isEmpty() ? py.charAt(0) : c);
        }
        return sb.toString();
    }
}
