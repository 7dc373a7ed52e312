// Stand-in for the host platform: an entity (bill head or entry) of the product schema.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** Its fields by name, without id, seq and entries. */
    public Map<String, DynamicProperty> getFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : getProperties()) {
            if (!property.isEntry() && !"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** This entity and every entry below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (DynamicProperty property : getProperties()) {
            if (property.isEntry()) {
                entities.putAll(((EntityType) property.getItemType()).getAllEntities());
            }
        }
        return entities;
    }
}
