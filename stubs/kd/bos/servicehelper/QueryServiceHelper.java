// Stand-in for the host platform: flat queries over the in-memory data store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** One row per combination of the entry rows the selectors and filters name, keyed by selector or alias. */
    public static DynamicObjectCollection query(String entityName, String selectProperties, QFilter[] filters) {
        List<Map<String, Object>> rows = DataStore.query(entityName, selectProperties, filters);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Map<String, Object> values : rows) {
            values.keySet().stream().filter(key -> rowType.getProperty(key) == null)
                    .forEach(key -> rowType.registerProperty(new DynamicProperty(key, DynamicProperty.TEXT, null, null)));
            DynamicObject row = new DynamicObject(rowType);
            row.getDataStorage().putAll(values);
            result.add(row);
        }
        return result;
    }

    /**
     * The orderBys argument is ignored here, so the rows come back unsorted, unlike the platform's
     * queryDataSet, which orders the result by it.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(DataStore.query(entityName, selectFields, filters).stream().map(Row::new).toList());
    }
}
