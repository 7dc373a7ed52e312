/*
 * Follows BOTP bill links from given source rows. One method returns the direct target rows in a
 * single target entity; the other follows links level by level into every downstream entity. The
 * multi-level walk records, for each row it reaches, the original source row it descends from.
 * Results are therefore grouped first by origin row and then by target entity.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.botp.BillLinkServiceHelper;

/**
 * 单据关联关系（BOTP）查询：直接下游及全部下游
 */
public class BOTPNewHelper {

    /**
     * 源单分录行直接关联的目标单分录行
     *
     * @return key：源单分录行id，value：目标单分录行id
     */
    public static Map<Long, List<Long>> loadNearTargetRowIds(String srcEntity, String srcEntry, Long[] srcBillIds, Long[] srcRowIds, String tgtEntity) {
        List<Long> billIds = Arrays.asList(srcBillIds);
        List<Long> rowIds = Arrays.asList(srcRowIds);
        Map<Long, List<Long>> targetRowIds = new HashMap<>(srcRowIds.length);
        for (BillLinkServiceHelper.Link link : BillLinkServiceHelper.loadLinks(srcEntity, tgtEntity)) {
            // A link counts only when both its source bill and its source row are among the given
            // ids.
            if (billIds.contains(link.srcBillId()) && rowIds.contains(link.srcRowId())) {
                // A list is used here, so a target row linked twice to the same source row appears
                // twice.
                targetRowIds.computeIfAbsent(link.srcRowId(), k -> new ArrayList<>(8)).add(link.tgtRowId());
            }
        }
        return targetRowIds;
    }

    /**
     * 源单分录行的全部下游分录行（逐级向下）
     *
     * @return key：源单分录行id，value：key 目标实体，value 该实体的下游分录行id
     */
    public static Map<Long, Map<String, List<Long>>> loadAllTargetRowIds(String srcEntity, String srcEntry, Long[] srcBillIds, Long[] srcRowIds) {
        Map<Long, Map<String, List<Long>>> allTargetRowIds = new HashMap<>(srcRowIds.length);
        List<Long> billIds = Arrays.asList(srcBillIds);
        // 当前层：实体 -> (分录行id -> 最初的源单分录行id)
        Map<String, Map<Long, Long>> level = new HashMap<>(4);
        Map<Long, Long> firstLevel = new HashMap<>(srcRowIds.length);
        // At the first level each source row is its own origin.
        Arrays.stream(srcRowIds).forEach(rowId -> firstLevel.put(rowId, rowId));
        level.put(srcEntity, firstLevel);
        while (!level.isEmpty()) {
            Map<String, Map<Long, Long>> next = new HashMap<>(4);
            for (Map.Entry<String, Map<Long, Long>> entityRows : level.entrySet()) {
                Map<Long, Long> origins = entityRows.getValue();
                // Links are loaded for each entity of the current level, with no target entity
                // given.
                for (BillLinkServiceHelper.Link link : BillLinkServiceHelper.loadLinks(entityRows.getKey(), null)) {
                    // Skips links whose source row is not in this level. At the first level only,
                    // the identity check against firstLevel also skips links from bills outside
                    // srcBillIds.
                    if (!origins.containsKey(link.srcRowId()) || origins == firstLevel && !billIds.contains(link.srcBillId())) {
                        continue;
                    }
                    Long origin = origins.get(link.srcRowId());
                    List<Long> targets = allTargetRowIds.computeIfAbsent(origin, k -> new HashMap<>(4))
                            .computeIfAbsent(link.tgtEntity(), k -> new ArrayList<>(8));
                    // Only a row not yet recorded for this origin and entity is queued for the
                    // next level, so the loop ends once a level adds nothing new. E.g. row 1 →
                    // entity A row 5 → entity B row 9 gives 1={A:[5], B:[9]}.
                    if (!targets.contains(link.tgtRowId())) {
                        targets.add(link.tgtRowId());
                        // The next level inherits the origin, so deeper rows stay attributed to
                        // the first source row.
                        next.computeIfAbsent(link.tgtEntity(), k -> new HashMap<>(8)).put(link.tgtRowId(), origin);
                    }
                }
            }
            level = next;
        }
        return allTargetRowIds;
    }
}
