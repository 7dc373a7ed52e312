/*
 * Binds the generic detail-row base to this class and supplies a static New() factory to start a
 * chain.
 */
package kd.fi.arapcommon.unittest.framework.entity;

/**
 * 暂估应付单明细行测试数据
 */
public class BusApBillDataDetailVO extends BillDataDetailVO<BusApBillDataDetailVO> {

    public static BusApBillDataDetailVO New() {
        return new BusApBillDataDetailVO();
    }
}
