/*
 * Turns an exception into the full text printStackTrace would write, including its cause chain,
 * and returns it as a string.
 */
package kd.bos.nocode.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Error texts.
 */
public final class NcErrorUtil {
    private NcErrorUtil() {
    }

    public static String getStackTrace(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
