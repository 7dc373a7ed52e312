/*
 * Binds the generic detail-row base to this class and supplies a static New() factory to start a
 * chain.
 */
package kd.fi.arapcommon.unittest.framework.entity;

/**
 * 暂估应收单明细行测试数据
 */
public class BusArBillDataDetailVO extends BillDataDetailVO<BusArBillDataDetailVO> {

    public static BusArBillDataDetailVO New() {
        return new BusArBillDataDetailVO();
    }
}
