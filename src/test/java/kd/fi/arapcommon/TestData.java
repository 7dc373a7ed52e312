package kd.fi.arapcommon;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds and saves data through the host API, as the host's forms would.
 */
public final class TestData {

    private TestData() {
    }

    /** A new entity with the given field/value pairs. */
    public static DynamicObject bill(String entity, Object... fields) {
        // fields are name/value pairs, e.g. "billno", "X", "org", org. An odd count fails at the
        // last name.
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), fields);
    }

    /** A new row of the entry with the given field/value pairs. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... fields) {
        // The new row is added to the bill's entry before its fields are set.
        return set(bill.getDynamicObjectCollection(entry).addNew(), fields);
    }

    /** Links a target row to the source row it was pushed from. */
    public static void link(DynamicObject targetRow, String entry, String srcEntity, DynamicObject srcBill, DynamicObject srcRow) {
        // The link is a child row of targetRow in the <entry>_lk entry, with every field name
        // prefixed the same way.
        row(targetRow, entry + "_lk", entry + "_lk_stableid", srcEntity, entry + "_lk_sbillid", srcBill.getPkValue(),
                entry + "_lk_sid", srcRow.getPkValue());
    }

    public static DynamicObject save(DynamicObject bill) {
        // Saves in place and returns the same object, so its primary key can be read afterwards.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    public static DynamicObject org(String number) {
        // The number doubles as the name.
        return save(bill("bos_org", "number", number, "name", number));
    }

    public static ExtendedDataEntity[] extended(DynamicObject... bills) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i]);
        }
        return entities;
    }

    private static DynamicObject set(DynamicObject object, Object... fields) {
        // Names sit at even positions and must be Strings; values sit at odd positions.
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        return object;
    }
}
