package kd.scm.bid.formplugin.bill.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值转换
 */
public class NumberUtil {

    /** 数值或数字文本转为 BigDecimal；null 或空文本为 null。 */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        // Blank text becomes null; any other text that is not a number throws
        // NumberFormatException.
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /** The value rounded half up to the scale; null stays null. */
    public static BigDecimal setScale(Object value, int scale) {
        BigDecimal number = toBigDecimal(value);
        // For example 2.345 at scale 2 gives 2.35, and -2.345 gives -2.35.
        return number == null ? null : number.setScale(scale, RoundingMode.HALF_UP);
    }
}
