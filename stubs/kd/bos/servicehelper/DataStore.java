// Stand-in for the host platform: the in-memory data store behind the service helpers, one per process.
package kd.bos.servicehelper;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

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
        List<Condition> conditions = conditions(type, filters);
        Node tree = tree(conditions.stream().map(c -> c.path.chain).toList());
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
        List<Condition> conditions = conditions(type, filters);
        Map<String, Path> columns = new LinkedHashMap<>();
        for (String selector : selectors.split(",")) {
            String[] parts = selector.trim().split("\\s+");
            columns.put(parts[parts.length - 1], resolve(type, parts[0]));
        }
        List<List<String>> chains = new ArrayList<>();
        columns.values().forEach(p -> chains.add(p.chain));
        conditions.forEach(c -> chains.add(c.path.chain));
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
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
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

    private record Condition(Path path, String cp, Object value) {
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

    private static List<Condition> conditions(DynamicObjectType type, QFilter[] filters) {
        List<Condition> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add(new Condition(resolve(type, filter.getProperty()), filter.getCP(), filter.getValue()));
                    filter.getNests(false).forEach(nest -> conditions.addAll(conditions(type, new QFilter[] {nest.getFilter()})));
                }
            }
        }
        return conditions;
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

    private static boolean meets(DynamicObject head, Map<String, DynamicObject> row, List<Condition> conditions) {
        for (Condition condition : conditions) {
            if (!compare(valueOf(head, row, condition.path), condition.cp, plain(condition.value))) {
                return false;
            }
        }
        return true;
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
        return plain(value);
    }

    /** A reference compares and is selected as its id, multi-language text as its text. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value instanceof Character ? value.toString() : value;
    }

    private static boolean compare(Object actual, String cp, Object expected) {
        String operator = cp.trim().toLowerCase();
        if ("=".equals(operator)) {
            return same(actual, expected);
        }
        if (actual == null) {
            return false;
        }
        switch (operator) {
            case "<>":
            case "!=":
                return !same(actual, expected);
            case "in":
                return values(expected).stream().anyMatch(v -> same(actual, plain(v)));
            case "not in":
                return values(expected).stream().noneMatch(v -> same(actual, plain(v)));
            case "like":
                String regex = Arrays.stream(expected.toString().split("%", -1)).map(Pattern::quote)
                        .reduce((a, b) -> a + ".*" + b).orElse("");
                return actual.toString().matches(regex);
            case ">":
                return order(actual, expected) > 0;
            case ">=":
                return order(actual, expected) >= 0;
            case "<":
                return order(actual, expected) < 0;
            case "<=":
                return order(actual, expected) <= 0;
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number || a instanceof Date && b instanceof Date) {
            return order(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    private static Long toLong(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }
}
