// Stand-in for the host platform: a plain data model over one bill in memory.
package kd.bos.entity.datamodel;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class DataModel implements IDataModel {

    private final DynamicObject bill;

    public DataModel(DynamicObject bill) {
        this.bill = bill;
    }

    /** The stand-in raises no change events, so there is nothing to hold back. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) bill.getDataEntityType();
    }

    @Override
    public DynamicProperty getProperty(String key) {
        return (DynamicProperty) getDataEntityType().findProperty(key);
    }

    @Override
    public Object getValue(String key) {
        return bill.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return rows(key).get(row).get(key);
    }

    /**
     * The value is stored exactly as passed and no change event is raised. Unlike the platform,
     * which loads the referenced object when a reference field is given an id, this stub leaves
     * the bare id in the row.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        rows(key).get(row).set(key, value);
    }

    /** The rows of the entry that holds the field. */
    private DynamicObjectCollection rows(String key) {
        return bill.getDynamicObjectCollection(getProperty(key).getParent().getName());
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            bill.getDynamicObjectCollection(entryKey).addNew();
            rows[i] = getEntryRowCount(entryKey) - 1;
        }
        return rows;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
        Arrays.stream(rows).boxed().sorted((a, b) -> b - a).forEach(row -> entry.remove((int) row));
        renumber(entry);
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
        DynamicObject newRow = entry.addNew();
        entry.remove(entry.size() - 1);
        entry.add(row, newRow);
        renumber(entry);
        return row;
    }

    private static void renumber(DynamicObjectCollection entry) {
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
    }
}
