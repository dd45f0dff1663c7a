package kd.bos.nocode.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Numbers as text.
 */
public final class DecimalUtil {
    private DecimalUtil() {
    }

    /**
     * The number with scale decimals (rounded half up, or cut when roundHalfUp is false), with
     * thousands separators when grouping; plain keeps the scale as it is, else trailing zeros go.
     */
    public static String format(BigDecimal value, int scale, boolean roundHalfUp, boolean grouping, boolean plain) {
        if (value == null) {
            return null;
        }
        BigDecimal v = value.setScale(Math.max(scale, 0), roundHalfUp ? RoundingMode.HALF_UP : RoundingMode.DOWN);
        if (!plain) {
            v = v.stripTrailingZeros();
        }
        if (!grouping) {
            return v.toPlainString();
        }
        DecimalFormat format = new DecimalFormat("#,##0");
        format.setMinimumFractionDigits(Math.max(v.scale(), 0));
        return format.format(v);
    }
}
