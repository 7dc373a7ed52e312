/*
 * Pairs a detail group with a due date and a collection rate to form one split plan row, and
 * flattens a list of such rows into a map from detail row index to split dimension ID.
 */
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拆分出的一行计划行：明细分组、到期日、收付款比例
 */
public class PlanRowData {

    private final DetailGroupData groupData;

    private final Date dueDate;

    private final BigDecimal rate;

    public PlanRowData(DetailGroupData groupData, Date dueDate, BigDecimal rate) {
        this.groupData = groupData;
        this.dueDate = dueDate;
        this.rate = rate;
    }

    public DetailGroupData getGroupData() {
        return groupData;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    /**
     * @return key：明细行号（从0开始），value：所属分组的拆分维度ID
     */
    public static Map<Integer, Integer> convertDetailSplitDimension(List<PlanRowData> planRowDatas) {
        // Several plan rows may point at the same group, so an index can be put more than once and
        // the last put wins. E.g. rows 0 and 1 in a group with ID 3 and row 2 in one with ID 5
        // give {0=3, 1=3, 2=5}; an empty list gives an empty map.
        Map<Integer, Integer> detailSplitDimension = new HashMap<>(16);
        for (PlanRowData planRowData : planRowDatas) {
            for (Integer rowIndex : planRowData.getGroupData().getDetailRowIndexes()) {
                detailSplitDimension.put(rowIndex, planRowData.getGroupData().getSplitDimensionId());
            }
        }
        return detailSplitDimension;
    }
}
