/*
 * Converts Chinese text to pinyin with pinyin4j, either whole syllables or only their first
 * letters. Both public converters go through convert, which looks up each character in the CJK
 * range and keeps every other character as it is. Output is lowercase and toneless, with ü written
 * as v.
 */
package com.prilabex.once.view.listfilter;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音工具：全拼、首字母；非汉字原样保留
 */
public class PinnedListViewUtil {

    /**
     * One shared output format, set up once in the static block before any conversion runs.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 汉字转换为全拼，如 "张三" -> "zhangsan"，其他字符不变
     */
    public static String converterToSpell(String chines) {
        return convert(chines, false);
    }

    /**
     * 汉字转换为首字母，如 "张三" -> "zs"，其他字符不变
     */
    public static String converterToFirstSpell(String chines) {
        return convert(chines, true);
    }

    /**
     * 是否含有汉字
     */
    public static boolean isChinese(String str) {
        // Null counts as no Chinese; the first character in range returns true.
        if (str == null) {
            return false;
        }
        for (char c : str.toCharArray()) {
            if (isChinese(c)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isChinese(char c) {
        // The range U+4E00 to U+9FA5 within the CJK Unified Ideographs block; characters outside
        // it are never looked up.
        return c >= '\u4e00' && c <= '\u9fa5';
    }

    private static String convert(String chines, boolean first) {
        // Null input gives an empty string.
        if (chines == null) {
            return "";
        }
        StringBuilder spell = new StringBuilder();
        for (char c : chines.toCharArray()) {
            String[] pinyins = null;
            if (isChinese(c)) {
                try {
                    // A lookup that throws, returns null or returns an empty reading keeps the
                    // original character.
                    pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                } catch (Exception e) {
                    pinyins = null;
                }
            }
            // 多音字取第一个读音
            if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
                // Mixed input passes through: "李4" becomes "li4", or "l4" for first letters.
                spell.append(first ? pinyins[0].substring(0, 1) : pinyins[0]);
            } else {
                spell.append(c);
            }
        }
        return spell.toString();
    }
}
