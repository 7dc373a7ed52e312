// Stand-in for the host platform: a form's data model, the bill being edited.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    /** Values set until endInit raise no change events. */
    void beginInit();

    void endInit();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    /** The head field, entry or entry field of that name. */
    DynamicProperty getProperty(String key);

    Object getValue(String key);

    /** The field of that row of the entry that holds it. */
    Object getValue(String key, int row);

    /** Sets the field of that row of the entry that holds it; a reference may be set by id. */
    void setValue(String key, Object value, int row);

    int getEntryRowCount(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRows(String entryKey, int[] rows);

    /** Inserts a new row at that index and gives its index. */
    int insertEntryRow(String entryKey, int row);
}
