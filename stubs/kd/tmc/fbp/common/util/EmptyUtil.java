package kd.tmc.fbp.common.util;

import java.util.Collection;

/**
 * Stand-in for the treasury base library's emptiness checks: null, empty text, empty collection.
 */
public class EmptyUtil {
    public static boolean isEmpty(Object value) {
        return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0
                || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }
}
