package kd.bos.nocode.ext.metadata.entity.filter;

import java.util.Set;

import kd.bos.exception.KDBizException;

/**
 * The comparisons of no-code filter rows. The ids are the REST filter operators, plus ISNULL,
 * NOTNULL and BETWEEN (two values, both ends included), which a processor writes.
 */
public final class NoCodeFilterMetadata {
    private static final NoCodeFilterMetadata INSTANCE = new NoCodeFilterMetadata();
    private static final Set<String> OPERATORS = Set.of("EQ", "NQ", "BT", "LT", "BQ", "LQ", "IN", "NI", "CS", "BG", "NC");
    private static final String PROCESSOR = "kd.bos.nocode.ext.metadata.entity.filter.processor.CompareProcessor";

    private NoCodeFilterMetadata() {
    }

    public static NoCodeFilterMetadata get() {
        return INSTANCE;
    }

    /** A fresh compare type of the id (builders set their field type on it). */
    public CompareType getCompareTypeById(String id) {
        String key = id == null ? "" : id.toUpperCase();
        if (OPERATORS.contains(key)) {
            return new CompareType(key, key, null);
        }
        switch (key) {
            case "ISNULL":
                return new CompareType(key, "EQ", PROCESSOR);
            case "NOTNULL":
                return new CompareType(key, "NQ", PROCESSOR);
            case "BETWEEN":
                return new CompareType(key, "BQ", PROCESSOR);
            default:
                throw new KDBizException("不支持的比较方式：" + id);
        }
    }
}
