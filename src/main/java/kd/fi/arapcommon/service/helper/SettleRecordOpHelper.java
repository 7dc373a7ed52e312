/*
 * Groups settlement records by their settlement relation.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 结算记录处理
 */
public class SettleRecordOpHelper {

    /**
     * 结算记录按处理方式（结算关系）分类
     *
     * @return key：结算关系，value：结算记录
     */
    public static Map<String, List<DynamicObject>> classfySettleRecord(DynamicObject[] settleRecords) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>(4);
        for (DynamicObject settleRecord : settleRecords) {
            // LinkedHashMap keeps groups in the order each relation first appears, and records
            // keep their input order within a group; a null relation forms its own group.
            map.computeIfAbsent(settleRecord.getString("settlerelation"), k -> new ArrayList<>(8)).add(settleRecord);
        }
        return map;
    }
}
