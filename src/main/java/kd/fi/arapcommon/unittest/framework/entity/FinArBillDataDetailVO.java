/*
 * Binds the generic detail-row base to this class and supplies a static New() factory to start a
 * chain.
 */
package kd.fi.arapcommon.unittest.framework.entity;

/**
 * 财务应收单明细行测试数据
 */
public class FinArBillDataDetailVO extends BillDataDetailVO<FinArBillDataDetailVO> {

    public static FinArBillDataDetailVO New() {
        return new FinArBillDataDetailVO();
    }
}
