/*
 * Writes a round number from 0 to 99, given as text, in Chinese numerals.
 */
package kd.scm.bid.formplugin.bill.util;

/**
 * 作废（历史）单据的轮次工具
 */
public class InvalidBillUtil {

    private static final String[] DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    /** 将轮次数字写成中文，如 "3" 为 "三"，"12" 为 "十二"，"20" 为 "二十"（0 至 99）。 */
    public static String toChinese(String number) {
        int n = Integer.parseInt(number.trim());
        if (n < 10) {
            return DIGITS[n];
        }
        // A tens digit of 1 drops its prefix: 12 gives 十二, and 20 gives 二十.
        return (n / 10 == 1 ? "" : DIGITS[n / 10]) + "十" + (n % 10 == 0 ? "" : DIGITS[n % 10]);
    }
}
