// Stand-in for the host platform: the type of a data entity, its named fields in order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    /** The type that holds this one as an entry; null for a head. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        if (property.getItemType() != null) {
            property.getItemType().parent = this;
        }
        properties.put(property.getName(), property);
    }
}
