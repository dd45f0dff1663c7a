package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The dark background colours options are given, white text being readable on each.
 */
public final class ColorUtils {
    private static final List<String> DARK_COLORS = Arrays.asList(
            "#276FF5", "#1BA854", "#FB2323", "#FF991C", "#8E5DF4", "#00AAD6", "#E94E9B", "#5B6B8C", "#C89B12", "#2E8C8C");

    private ColorUtils() {
    }

    /** The dark colours in a random order. */
    public static List<String> getRandomDarkColorList() {
        List<String> colors = new ArrayList<>(DARK_COLORS);
        Collections.shuffle(colors);
        return colors;
    }

    public static int getDarkColorListLength() {
        return DARK_COLORS.size();
    }
}
