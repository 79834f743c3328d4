/*
 * Keeps all rows in memory. filter accepts only one "col = v" or "col in (...)" test, matched on
 * string values, and close does nothing.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the host platform's data set: all rows read at once, filtered by "col = v" or
 * "col in (v1,v2,...)".
 */
public class DataSet implements Iterable<Row> {
    private static final Pattern FILTER = Pattern.compile("(\\w+)\\s*(?:=|in)\\s*\\(?([^)]*)\\)?");
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(all);
    }

    public DataSet filter(String expr) {
        Matcher m = FILTER.matcher(expr.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter: " + expr);
        }
        Set<String> values = Arrays.stream(m.group(2).split(",")).map(String::trim).collect(Collectors.toSet());
        return new DataSet(rows.stream().filter(r -> values.contains(r.getString(m.group(1)))).collect(Collectors.toList()));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void close() {
    }
}
