package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service, holding the bills in memory by entity name
 * and id.
 */
public class QueryServiceHelper {
    private static final Map<String, Map<Long, DynamicObject>> BILLS = new HashMap<>();

    /**
     * Writes the bill's properties into the stored bill of its id; properties it lacks stay as
     * stored.
     */
    public static void save(DynamicObject bill) {
        BILLS.computeIfAbsent(bill.getEntityName(), k -> new TreeMap<>())
                .computeIfAbsent(bill.getLong("id"), k -> new DynamicObject(bill.getEntityName()))
                .getProperties().putAll(bill.getProperties());
    }

    /**
     * One row of the selected fields per matching bill, or per matching entry row where a field
     * names an entry collection (entry.e_sourcebillid).
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim).collect(Collectors.toList());
        List<String> names = new ArrayList<>(fields);
        Arrays.stream(filters).forEach(f -> names.addAll(f.getProperties()));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject bill : BILLS.getOrDefault(entityName, Collections.emptyMap()).values()) {
            String entryName = names.stream().filter(n -> n.contains(".")).map(n -> n.substring(0, n.indexOf('.')))
                    .filter(n -> bill.get(n) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entries = entryName == null ? Collections.singletonList(null)
                    : bill.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entries) {
                Function<String, Object> values = n -> entry != null && n.startsWith(entryName + ".")
                        ? entry.get(n.substring(entryName.length() + 1)) : bill.get(n);
                if (Arrays.stream(filters).allMatch(f -> f.test(values))) {
                    DynamicObject row = new DynamicObject(entityName);
                    fields.forEach(n -> row.set(n, values.apply(n)));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
