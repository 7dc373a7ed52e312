// Stand-in for the host platform: a conversion rule (metadata/convertrules.json). Field mappings name the target
// field and its source: a source field (of the source row, else of the source head), "head.<field>", "-<field>"
// (negated), or a constant ('text', a number, true/false); unmapped target fields take the same-named source field.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConvertRule {

    public String id;

    public String name;

    /** The source and the target entity. */
    public String source;

    public String target;

    public boolean autoSave;

    /** Target head field to its source. */
    public Map<String, String> head = new LinkedHashMap<>();

    /** The entries mapped row by row; the rows of the first are linked to their source rows. */
    public List<EntryMapping> entries = new ArrayList<>();

    /** The convert plug-in classes. */
    public List<String> plugins = new ArrayList<>();

    public String getId() {
        return id;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public Map<String, String> getHead() {
        return head;
    }

    public List<EntryMapping> getEntries() {
        return entries;
    }

    public static class EntryMapping {

        public String source;

        public String target;

        /** Target row field to its source. */
        public Map<String, String> fields = new LinkedHashMap<>();

        public Map<String, String> getFields() {
            return fields;
        }
    }
}
