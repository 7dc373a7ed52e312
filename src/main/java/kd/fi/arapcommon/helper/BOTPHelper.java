/*
 * Looks up BOTP bill links between two entities and folds them into maps keyed by source row,
 * source bill or target bill. It also wraps the conversion service used to push source bills into
 * target bills. Each lookup loads every link for the entity pair through
 * BillLinkServiceHelper.loadLinks and filters the links in memory against the given ids. An id
 * with no link is absent from the result rather than mapped to an empty collection. ruleIsSetting
 * checks whether a ConvertRule maps a target field in its head or in any entry.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRule;
import kd.bos.servicehelper.botp.BillLinkServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 单据关联关系（BOTP）查询
 */
public class BOTPHelper {

    /**
     * 源单分录行关联的目标单分录行
     *
     * @return key：源单分录行id，value：目标单分录行id
     */
    public static Map<Long, Set<Long>> loadTargetRowIdsMap(String srcEntity, String srcEntry, Long[] srcRowIds, String tgtEntity) {
        // The list view exists only for contains, which is a linear scan, so cost grows with the
        // number of links times the number of ids.
        List<Long> rowIds = Arrays.asList(srcRowIds);
        Map<Long, Set<Long>> targetRowIdsMap = new HashMap<>(srcRowIds.length);
        for (BillLinkServiceHelper.Link link : BillLinkServiceHelper.loadLinks(srcEntity, tgtEntity)) {
            if (rowIds.contains(link.srcRowId())) {
                // Target rows go into a set, so a target row linked twice to the same source row
                // is kept once.
                targetRowIdsMap.computeIfAbsent(link.srcRowId(), k -> new HashSet<>(8)).add(link.tgtRowId());
            }
        }
        return targetRowIdsMap;
    }

    /**
     * 源单直接关联的目标单
     *
     * @return key：源单id，value：目标单id
     */
    public static Map<Long, List<Long>> loadNearTarBillIds(String srcEntity, String tgtEntity, Long[] srcBillIds) {
        List<Long> billIds = Arrays.asList(srcBillIds);
        Map<Long, List<Long>> tarBillIds = new HashMap<>(srcBillIds.length);
        for (BillLinkServiceHelper.Link link : BillLinkServiceHelper.loadLinks(srcEntity, tgtEntity)) {
            if (billIds.contains(link.srcBillId())) {
                // addDistinct keeps target bills in first-seen order without repeats, e.g. links
                // 1→10, 1→10, 1→11 give 1=[10, 11].
                addDistinct(tarBillIds, link.srcBillId(), link.tgtBillId());
            }
        }
        return tarBillIds;
    }

    /**
     * 目标单直接关联的源单
     *
     * @return key：目标单id，value：源单id
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String tgtEntity, String srcEntity, Long[] tgtBillIds) {
        List<Long> billIds = Arrays.asList(tgtBillIds);
        Map<Long, List<Long>> srcBillIds = new HashMap<>(tgtBillIds.length);
        // Links are still loaded source to target; here the filter and the map key use the target
        // bill, which reverses the direction of the result.
        for (BillLinkServiceHelper.Link link : BillLinkServiceHelper.loadLinks(srcEntity, tgtEntity)) {
            if (billIds.contains(link.tgtBillId())) {
                addDistinct(srcBillIds, link.tgtBillId(), link.srcBillId());
            }
        }
        return srcBillIds;
    }

    /**
     * 按转换规则下推，返回生成的目标单（规则开启下推自动保存时已保存）
     */
    public static List<DynamicObject> push(String srcEntity, String tgtEntity, List<Long> srcBillIds) {
        // Passes a null rule id through to the four-argument overload.
        return push(srcEntity, tgtEntity, srcBillIds, null);
    }

    /**
     * 按指定的转换规则下推；规则为空时取源单到目标单的规则
     */
    public static List<DynamicObject> push(String srcEntity, String tgtEntity, List<Long> srcBillIds, String ruleId) {
        // The id list is converted to Object[] for ConvertServiceHelper.push, and ruleId is passed
        // unchanged.
        return ConvertServiceHelper.push(srcEntity, tgtEntity, ruleId, srcBillIds.toArray());
    }

    /**
     * 转换规则是否映射了目标单的该字段
     *
     * @param isHead true：表头字段，false：分录字段
     */
    public static boolean ruleIsSetting(ConvertRule rule, boolean isHead, String field) {
        if (isHead) {
            // Head mappings are looked up by the target field key.
            return rule.getHead().containsKey(field);
        }
        // For entry fields, the result is true as soon as any entry mapping of the rule contains
        // the field.
        return rule.getEntries().stream().anyMatch(entry -> entry.getFields().containsKey(field));
    }

    private static void addDistinct(Map<Long, List<Long>> map, Long key, Long value) {
        // Creates the list on the first value for a key; the contains check keeps each value once
        // per key.
        List<Long> values = map.computeIfAbsent(key, k -> new ArrayList<>(4));
        if (!values.contains(value)) {
            values.add(value);
        }
    }
}
