/*
 * Binds the header base to this type so chained setters return it, with New() starting the chain.
 */
package kd.fi.arapcommon.unittest.framework.entity;

/**
 * 财务应付单表头测试数据
 */
public class FinApBillDataVO extends BillDataVO<FinApBillDataVO> {

    public static FinApBillDataVO New() {
        return new FinApBillDataVO();
    }
}
