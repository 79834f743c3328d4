package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the treasury base library's data service helper, over the stand-in bill store.
 */
public class TmcDataServiceHelper {
    /**
     * A new copy of the stored bill with only the top-level properties that selectProps names
     * (recvbill.id names recvbill), or null.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProps) {
        String props = Arrays.stream(selectProps.split(",")).map(p -> p.trim().split("\\.")[0])
                .distinct().collect(Collectors.joining(","));
        return QueryServiceHelper.queryOne(entityName, props, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
