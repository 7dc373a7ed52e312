/*
 * Binds the header base to this type so chained setters return it, with New() starting the chain.
 */
package kd.fi.arapcommon.unittest.framework.entity;

/**
 * 暂估应付单表头测试数据
 */
public class BusApBillDataVO extends BillDataVO<BusApBillDataVO> {

    public static BusApBillDataVO New() {
        return new BusApBillDataVO();
    }
}
