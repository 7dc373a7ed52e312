// Stand-in for the host platform: entity metadata built from the product schema (metadata/entities.json).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private static JSONObject schema;

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            JSONObject fields = getSchema().getJSONObject(name);
            if (fields == null) {
                throw new KDBizException("Entity " + name + " is not in the product schema.");
            }
            type = new MainEntityType(name);
            build(type, fields);
            TYPES.put(name, type);
        }
        return type;
    }

    private static synchronized JSONObject getSchema() {
        if (schema == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/entities.json")) {
                schema = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return schema;
    }

    /**
     * Fields are "name": "type" or "type|display name"; an object is an entry with fields of its own
     * (and its display name under "$name").
     * Every entity and entry has id, every entry seq.
     */
    private static void build(EntityType type, JSONObject fields) {
        type.registerProperty(new DynamicProperty("id", DynamicProperty.LONG, null, null));
        if (!(type instanceof MainEntityType)) {
            type.registerProperty(new DynamicProperty("seq", DynamicProperty.INT, null, null));
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getKey().startsWith("$")) {
                continue;
            }
            if (field.getValue() instanceof JSONObject) {
                EntityType entry = new EntityType(field.getKey());
                String displayName = ((JSONObject) field.getValue()).getString("$name");
                type.registerProperty(new DynamicProperty(field.getKey(), DynamicProperty.ENTRY, displayName, entry));
                build(entry, (JSONObject) field.getValue());
            } else {
                String[] spec = field.getValue().toString().split("\\|", 2);
                String displayName = spec.length > 1 ? spec[1] : null;
                type.registerProperty(DynamicProperty.MULILANG.equals(spec[0]) ? new MuliLangTextProp(field.getKey(), displayName)
                        : new DynamicProperty(field.getKey(), spec[0], displayName, null));
            }
        }
    }
}
