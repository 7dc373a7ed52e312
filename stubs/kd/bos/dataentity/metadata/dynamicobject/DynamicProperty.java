// Stand-in for the host platform: one field of an entity, built from the product schema.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    /** Schema types; any other type name is a reference to that entity. */
    public static final String TEXT = "text", INT = "int", LONG = "long", DECIMAL = "decimal",
            BOOLEAN = "boolean", DATE = "date", MULILANG = "mulilang", ENTRY = "entry";

    private final String name;

    private final String type;

    private final LocaleString displayName;

    private final DynamicObjectType itemType;

    private DynamicObjectType parent;

    public DynamicProperty(String name, String type, String displayName, DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The schema type: a basic type, "entry", or the name of the referenced entity. */
    public String getType() {
        return type;
    }

    public boolean isEntry() {
        return ENTRY.equals(type);
    }

    public boolean isReference() {
        return itemType == null && !isBasic(type);
    }

    /** For an entry, the type of its rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public static boolean isBasic(String type) {
        switch (type) {
            case TEXT: case INT: case LONG: case DECIMAL: case BOOLEAN: case DATE: case MULILANG:
                return true;
            default:
                return false;
        }
    }

    /** The value of a field nobody has set. */
    public Object getDefaultValue() {
        switch (type) {
            case DECIMAL: return BigDecimal.ZERO;
            case INT: return 0;
            case LONG: return 0L;
            case BOOLEAN: return Boolean.FALSE;
            case TEXT: return "";
            case MULILANG: return new LocaleString();
            case ENTRY: return new DynamicObjectCollection(itemType);
            default: return null;
        }
    }

    /** Brings a value to the field's type: numbers to the number type, text to multi-language text. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case DECIMAL:
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case INT:
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case LONG:
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            case BOOLEAN:
                return value instanceof Boolean ? value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
            case TEXT:
                return value.toString();
            case MULILANG:
                return value instanceof LocaleString ? value : new LocaleString(value.toString());
            case DATE:
                return (Date) value;
            default:
                return value;
        }
    }
}
