/*
 * Binds the generic detail-row base to this class and supplies a static New() factory to start a
 * chain.
 */
package kd.fi.arapcommon.unittest.framework.entity;

/**
 * 财务应付单明细行测试数据
 */
public class FinApBillDataDetailVO extends BillDataDetailVO<FinApBillDataDetailVO> {

    public static FinApBillDataDetailVO New() {
        return new FinApBillDataDetailVO();
    }
}
