/*
 * Binds the header base to this type so chained setters return it, with New() starting the chain.
 */
package kd.fi.arapcommon.unittest.framework.entity;

/**
 * 暂估应收单表头测试数据
 */
public class BusArBillDataVO extends BillDataVO<BusArBillDataVO> {

    public static BusArBillDataVO New() {
        return new BusArBillDataVO();
    }
}
