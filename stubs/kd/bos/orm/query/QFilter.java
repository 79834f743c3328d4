package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in for the host platform's query filter: conditions joined by and, with the compare
 * operators =, in and not in.
 */
public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public List<String> getProperties() {
        return conditions.stream().map(c -> (String) c[0]).collect(Collectors.toList());
    }

    /**
     * Tests the conditions on the property values that the function gives by name.
     */
    public boolean test(Function<String, Object> values) {
        return conditions.stream().allMatch(c -> {
            Object value = values.apply((String) c[0]);
            if ("=".equals(c[1])) {
                return same(value, c[2]);
            }
            boolean in = ((Collection<?>) c[2]).stream().anyMatch(v -> same(value, v));
            return "in".equals(c[1]) == in;
        });
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }
}
