// Stand-in for the host platform: pushes source bills to target bills along a conversion rule of the product
// metadata (metadata/convertrules.json), running the rule's convert plug-ins as the host does.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRule;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {

    private static List<ConvertRule> rules;

    /**
     * The target bills built from the source bills, by the rule with that id (the first rule from the source to
     * the target entity when null); saved when the rule saves on push.
     */
    public static List<DynamicObject> push(String srcEntity, String tgtEntity, String ruleId, Object[] srcBillIds) {
        ConvertRule rule = getRules().stream()
                .filter(r -> ruleId == null ? r.source.equals(srcEntity) && r.target.equals(tgtEntity) : r.getId().equals(ruleId))
                .findFirst().orElseThrow(() -> new KDBizException("No conversion rule from " + srcEntity + " to " + tgtEntity));
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(rule.target);
        List<AbstractConvertPlugIn> plugIns = new ArrayList<>();
        for (String plugin : rule.plugins) {
            try {
                AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) Class.forName(plugin).getDeclaredConstructor().newInstance();
                plugIn.initialize(rule, tgtType);
                plugIns.add(plugIn);
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Convert plug-in " + plugin + " cannot be created: " + e);
            }
        }
        plugIns.forEach(plugIn -> plugIn.initVariable(new InitVariableEventArgs()));

        List<DynamicObject> targets = new ArrayList<>();
        ExtendedDataEntitySet entitySet = new ExtendedDataEntitySet();
        for (DynamicObject src : BusinessDataServiceHelper.load(rule.source, "id", new QFilter[] {new QFilter("id", "in", srcBillIds)})) {
            DynamicObject target = new DynamicObject(tgtType);
            map(rule.head, src, src, target);
            for (int i = 0; i < rule.entries.size(); i++) {
                ConvertRule.EntryMapping entry = rule.entries.get(i);
                for (DynamicObject srcRow : src.getDynamicObjectCollection(entry.source)) {
                    DynamicObject row = target.getDynamicObjectCollection(entry.target).addNew();
                    map(entry.fields, src, srcRow, row);
                    if (i == 0) {
                        String lk = entry.target + "_lk";
                        DynamicObject link = row.getDynamicObjectCollection(lk).addNew();
                        link.set(lk + "_stableid", rule.source);
                        link.set(lk + "_sbillid", src.getPkValue());
                        link.set(lk + "_sid", srcRow.getPkValue());
                    }
                }
            }
            targets.add(target);
            entitySet.add(tgtType.getExtendName(), new ExtendedDataEntity(target));
        }
        plugIns.forEach(plugIn -> plugIn.afterConvert(new AfterConvertEventArgs(entitySet)));
        if (rule.isAutoSave()) {
            SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        }
        return targets;
    }

    /** Fills the target's fields (not its id, seq or entries) from the mapping, else from same-named source fields. */
    private static void map(Map<String, String> mapping, DynamicObject srcHead, DynamicObject src, DynamicObject target) {
        for (DynamicProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property.isEntry() || "id".equals(name) || "seq".equals(name)) {
                continue;
            }
            String source = mapping.get(name);
            if (source != null) {
                target.set(name, valueOf(source, srcHead, src));
            } else if (src.getDataEntityType().getProperty(name) != null) {
                target.set(name, src.get(name));
            }
        }
    }

    private static Object valueOf(String source, DynamicObject srcHead, DynamicObject src) {
        if (source.startsWith("'")) {
            return source.substring(1, source.length() - 1);
        }
        if (source.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(source);
        }
        if ("true".equals(source) || "false".equals(source)) {
            return Boolean.valueOf(source);
        }
        if (source.startsWith("-")) {
            BigDecimal value = (BigDecimal) valueOf(source.substring(1), srcHead, src);
            return value == null ? null : value.negate();
        }
        if (source.startsWith("head.")) {
            return srcHead.get(source.substring(5));
        }
        return src.getDataEntityType().getProperty(source) != null ? src.get(source) : srcHead.get(source);
    }

    public static synchronized List<ConvertRule> getRules() {
        if (rules == null) {
            try (InputStream in = ConvertServiceHelper.class.getResourceAsStream("/metadata/convertrules.json")) {
                rules = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), ConvertRule.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return rules;
    }
}
