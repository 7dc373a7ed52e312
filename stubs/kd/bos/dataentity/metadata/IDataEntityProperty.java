// Stand-in for the host platform: a field of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    String getName();

    /** The entity or entry that holds the field. */
    DynamicObjectType getParent();
}
