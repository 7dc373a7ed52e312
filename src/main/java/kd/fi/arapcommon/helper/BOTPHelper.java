package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.botp.BillLinkServiceHelper;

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
        Map<Long, Set<Long>> targetRowIdsMap = new HashMap<>(srcRowIds.length);
        for (BillLinkServiceHelper.Link link : BillLinkServiceHelper.loadTargetLinks(srcEntity, Arrays.asList(srcRowIds), tgtEntity)) {
            targetRowIdsMap.computeIfAbsent(link.srcRowId(), k -> new HashSet<>(8)).add(link.tgtRowId());
        }
        return targetRowIdsMap;
    }
}
