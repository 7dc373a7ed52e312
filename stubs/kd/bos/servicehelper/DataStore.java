// Stand-in for the host platform: the in-memory data store behind the service helpers, one per process.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Holds copies of saved entities by entity name. Filters and selectors name head fields, entry fields
 * ("entry.e_amount", or a bare entry field name) and paths through references ("org.number").
 */
public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();

    private static final int REFERENCE_DEPTH = 3;

    private DataStore() {
    }

    /** Gives new ids to head and entry rows that have none, then stores copies. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            STORE.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(object.getLong("id"), copy(object, 0));
        }
    }

    /** The stored entities that meet the filters; of the entries the filters name, only the rows that meet them. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Condition conditions = conditions(type, filters);
        Node tree = tree(conditions.paths.values().stream().map(Path::chain).toList());
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : stored(entity)) {
            Set<Object> kept = new HashSet<>();
            boolean met = false;
            for (Map<String, DynamicObject> row : expand(stored, tree)) {
                if (meets(stored, row, conditions)) {
                    met = true;
                    row.values().forEach(r -> kept.add(r == null ? null : r.getPkValue()));
                }
            }
            if (met) {
                DynamicObject copy = copy(stored, 0);
                prune(copy, tree, kept);
                result.add(copy);
            }
        }
        return result;
    }

    /** One flat row per combination of the rows of the entries that the selectors and filters name. */
    public static synchronized List<Map<String, Object>> query(String entity, String selectors, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Condition conditions = conditions(type, filters);
        Map<String, Path> columns = new LinkedHashMap<>();
        for (String selector : selectors.split(",")) {
            String[] parts = selector.trim().split("\\s+");
            columns.put(parts[parts.length - 1], resolve(type, parts[0]));
        }
        List<List<String>> chains = new ArrayList<>();
        columns.values().forEach(p -> chains.add(p.chain));
        conditions.paths.values().forEach(p -> chains.add(p.chain));
        Node tree = tree(chains);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject stored : stored(entity)) {
            for (Map<String, DynamicObject> row : expand(stored, tree)) {
                if (meets(stored, row, conditions)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    columns.forEach((key, path) -> values.put(key, valueOf(stored, row, path)));
                    rows.add(values);
                }
            }
        }
        return rows;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> bills = load(entity, filters);
        bills.forEach(bill -> STORE.get(entity).remove(bill.getLong("id")));
        return bills.size();
    }

    public static synchronized DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject stored = STORE.getOrDefault(entity, Collections.emptyMap()).get(toLong(pk));
        return stored == null ? null : copy(stored, 0);
    }

    /** The stored entity with this id, or a bare one carrying only the id when the store has none. */
    public static synchronized DynamicObject loadReference(String entity, Object pk) {
        DynamicObject stored = loadSingle(entity, pk);
        if (stored == null) {
            stored = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            stored.set("id", toLong(pk));
        }
        return stored;
    }

    /** Copies of every stored entity of every entity name. */
    public static synchronized Map<String, List<DynamicObject>> loadAll() {
        Map<String, List<DynamicObject>> all = new LinkedHashMap<>();
        STORE.forEach((entity, bills) -> all.put(entity, bills.values().stream().map(b -> copy(b, 0)).toList()));
        return all;
    }

    private static Collection<DynamicObject> stored(String entity) {
        return new ArrayList<>(STORE.getOrDefault(entity, Collections.emptyMap()).values());
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", DB.genLongId(object.getDataEntityType().getName()));
        }
        for (DynamicProperty property : object.getDataEntityType().getProperties()) {
            if (property.isEntry()) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).getInt("seq") == 0) {
                        rows.get(i).set("seq", i + 1);
                    }
                    assignIds(rows.get(i));
                }
            }
        }
    }

    /** A copy whose entries are copied and whose references are taken afresh from the store. */
    private static DynamicObject copy(DynamicObject source, int depth) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> field : source.getDataStorage().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType());
                rows.forEach(row -> copyRows.add(copy(row, depth)));
                value = copyRows;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = fresh((DynamicObject) value);
                value = depth < REFERENCE_DEPTH ? copy(ref, depth + 1) : ref;
            } else if (value instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) value);
                value = text;
            }
            copy.getDataStorage().put(field.getKey(), value);
        }
        return copy;
    }

    private static DynamicObject fresh(DynamicObject ref) {
        DynamicObject stored = STORE.getOrDefault(ref.getDataEntityType().getName(), Collections.emptyMap())
                .get(toLong(ref.getPkValue()));
        return stored == null ? ref : stored;
    }

    /** A field path resolved on an entity: the entries it passes through, then the path on the row. */
    private record Path(List<String> chain, String field) {
    }

    /** The filters, each leaf of them with its resolved path. */
    private record Condition(List<QFilter> filters, Map<QFilter, Path> paths) {
    }

    private static Path resolve(DynamicObjectType type, String path) {
        String[] segments = path.split("\\.");
        List<String> chain = new ArrayList<>();
        DynamicObjectType current = type;
        int i = 0;
        for (; i < segments.length; i++) {
            DynamicProperty property = current.getProperty(segments[i]);
            if (property == null) {
                List<String> owner = findOwner(current, segments[i]);
                if (owner == null) {
                    throw new IllegalArgumentException("No field " + path + " in " + type.getName());
                }
                chain.addAll(owner);
                break;
            }
            if (!property.isEntry()) {
                break;
            }
            chain.add(property.getName());
            current = property.getItemType();
        }
        if (i == segments.length) {
            throw new IllegalArgumentException(path + " names an entry, not a field, in " + type.getName());
        }
        return new Path(chain, String.join(".", Arrays.copyOfRange(segments, i, segments.length)));
    }

    /** The entries, from the given type down, that hold a field of that name; null when none does. */
    private static List<String> findOwner(DynamicObjectType type, String field) {
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry()) {
                List<String> chain = new ArrayList<>();
                chain.add(property.getName());
                if (property.getItemType().getProperty(field) != null) {
                    return chain;
                }
                List<String> deeper = findOwner(property.getItemType(), field);
                if (deeper != null) {
                    chain.addAll(deeper);
                    return chain;
                }
            }
        }
        return null;
    }

    private static Condition conditions(DynamicObjectType type, QFilter[] filters) {
        List<QFilter> roots = new ArrayList<>();
        Map<QFilter, Path> paths = new IdentityHashMap<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    roots.add(filter);
                    resolveAll(type, filter, paths);
                }
            }
        }
        return new Condition(roots, paths);
    }

    private static void resolveAll(DynamicObjectType type, QFilter filter, Map<QFilter, Path> paths) {
        paths.put(filter, resolve(type, filter.getProperty()));
        filter.getNests(false).forEach(nest -> resolveAll(type, nest.getFilter(), paths));
    }

    /** Entries by name, each with the sub-entries below it. */
    private static final class Node extends LinkedHashMap<String, Node> {
        private static final long serialVersionUID = 1L;
    }

    /** The entries named by the chains, as a tree from the head down. */
    private static Node tree(List<List<String>> chains) {
        Node tree = new Node();
        for (List<String> chain : chains) {
            Node node = tree;
            for (String entry : chain) {
                node = node.computeIfAbsent(entry, k -> new Node());
            }
        }
        return tree;
    }

    /** Every combination of one row of each named entry (an empty entry gives one null row). */
    private static List<Map<String, DynamicObject>> expand(DynamicObject object, Node tree) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (Map.Entry<String, Node> entry : tree.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            if (object != null) {
                rows.addAll(object.getDynamicObjectCollection(entry.getKey()));
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> done : result) {
                for (DynamicObject row : rows) {
                    for (Map<String, DynamicObject> below : expand(row, entry.getValue())) {
                        Map<String, DynamicObject> combined = new HashMap<>(done);
                        combined.putAll(below);
                        combined.put(entry.getKey(), row);
                        next.add(combined);
                    }
                }
            }
            result = next;
        }
        return result;
    }

    private static void prune(DynamicObject object, Node tree, Set<Object> kept) {
        for (Map.Entry<String, Node> entry : tree.entrySet()) {
            DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getKey());
            rows.removeIf(row -> !kept.contains(row.getPkValue()));
            rows.forEach(row -> prune(row, entry.getValue(), kept));
        }
    }

    private static boolean meets(DynamicObject head, Map<String, DynamicObject> row, Condition conditions) {
        return conditions.filters.stream().allMatch(filter -> meets(head, row, filter, conditions.paths));
    }

    /** The filter's own condition, then each joined one, and-ed or or-ed from left to right. */
    private static boolean meets(DynamicObject head, Map<String, DynamicObject> row, QFilter filter, Map<QFilter, Path> paths) {
        boolean met = QFilter.compareValue(valueOf(head, row, paths.get(filter)), filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            boolean nestMet = meets(head, row, nest.getFilter(), paths);
            met = "or".equals(nest.getOp()) ? met || nestMet : met && nestMet;
        }
        return met;
    }

    private static Object valueOf(DynamicObject head, Map<String, DynamicObject> row, Path path) {
        Object value = path.chain.isEmpty() ? head : row.get(path.chain.get(path.chain.size() - 1));
        for (String segment : path.field.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(segment);
            if (value instanceof DynamicObject) {
                value = fresh((DynamicObject) value);
            }
        }
        return QFilter.plain(value);
    }

    private static Long toLong(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }
}
