/*
 * Reads and writes single string settings stored as key/value rows of a configuration entity,
 * keeping a process-wide cache keyed by "entity.key". put saves the row first and then updates the
 * cache. get queries the entity only when the cache lacks the key.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 配置缓存：配置实体（如 ap_stdconfig）中按 key 保存的配置值
 */
public class ConfigCache {

    /**
     * Shared by all threads. Entries are only added or replaced, so a value changed outside put is
     * not seen by get in this process.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>(8);

    /**
     * 保存配置并更新缓存
     */
    public static void put(String type, String key, String value) {
        DynamicObject[] configs = BusinessDataServiceHelper.load(type, "key,value", new QFilter[] {new QFilter("key", "=", key)});
        // Updates the first row with that key if one exists; otherwise it creates a new row of the
        // entity.
        DynamicObject config = configs.length > 0 ? configs[0] : new DynamicObject(EntityMetadataCache.getDataEntityType(type));
        config.set("key", key);
        config.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {config});
        CACHE.put(type + "." + key, value);
    }

    /**
     * @return 配置值；未配置时为 null
     */
    public static String get(String type, String key) {
        // computeIfAbsent stores nothing when the loader returns null, so a key with no row is
        // queried again on every call.
        return CACHE.computeIfAbsent(type + "." + key, k -> {
            DynamicObject[] configs = BusinessDataServiceHelper.load(type, "value", new QFilter[] {new QFilter("key", "=", key)});
            return configs.length > 0 ? configs[0].getString("value") : null;
        });
    }
}
