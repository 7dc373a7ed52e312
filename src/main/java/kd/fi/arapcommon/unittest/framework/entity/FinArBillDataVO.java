/*
 * Binds the header base to this type so chained setters return it, with New() starting the chain.
 */
package kd.fi.arapcommon.unittest.framework.entity;

/**
 * 财务应收单表头测试数据
 */
public class FinArBillDataVO extends BillDataVO<FinArBillDataVO> {

    public static FinArBillDataVO New() {
        return new FinArBillDataVO();
    }
}
