package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the treasury base library's list helpers.
 */
public class ListUtils {
    public static <T> List<List<T>> splitList(List<T> list, long size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(list.subList(i, (int) Math.min(i + size, list.size())));
        }
        return parts;
    }
}
