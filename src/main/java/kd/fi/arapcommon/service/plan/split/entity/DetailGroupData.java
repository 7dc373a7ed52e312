/*
 * Collects the detail rows that share one set of split-dimension values, keeping their zero-based
 * row indexes and running sums of price-tax total in original and local currency. A caller creates
 * one group per dimension combination, calls addDetailRow for each matching row, then reads the
 * totals. PlanRowData later reads the row indexes to map each row to this group's split dimension
 * ID.
 */
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 同一拆分维度的明细行分组：维度取值、价税合计（原币、本位币）、拆分维度ID
 */
public class DetailGroupData {

    private final Map<String, Object> dimensionMap;

    private final int splitDimensionId;

    /**
     * Row indexes in the order they were added; read only from inside the package.
     */
    private final List<Integer> detailRowIndexes = new ArrayList<>(8);

    private BigDecimal priceTaxTotal = BigDecimal.ZERO;

    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;

    public DetailGroupData(Map<String, Object> dimensionMap, int splitDimensionId) {
        this.dimensionMap = dimensionMap;
        this.splitDimensionId = splitDimensionId;
    }

    /**
     * 加入一行明细
     *
     * @param rowIndex 明细行号（从0开始）
     */
    public void addDetailRow(int rowIndex, BigDecimal rowPriceTaxTotal, BigDecimal rowPriceTaxTotalLocal) {
        // Both amounts must be non-null; e.g. rows of 100 and 50.50 leave priceTaxTotal at 150.50.
        detailRowIndexes.add(rowIndex);
        priceTaxTotal = priceTaxTotal.add(rowPriceTaxTotal);
        priceTaxTotalLocal = priceTaxTotalLocal.add(rowPriceTaxTotalLocal);
    }

    /**
     * @return key：明细维度字段，value：维度取值
     */
    public Map<String, Object> getDimensionMap() {
        return dimensionMap;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public int getSplitDimensionId() {
        return splitDimensionId;
    }

    List<Integer> getDetailRowIndexes() {
        return detailRowIndexes;
    }
}
