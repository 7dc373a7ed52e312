// Stand-in for the host platform: the metadata of a bill or base-data entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The key its data entities go by in an ExtendedDataEntitySet. */
    public String getExtendName() {
        return getName();
    }

    /** The field of that name on the head or on any entry; null when there is none. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType entity : getAllEntities().values()) {
            if (entity.getProperty(name) != null) {
                return entity.getProperty(name);
            }
        }
        return null;
    }
}
