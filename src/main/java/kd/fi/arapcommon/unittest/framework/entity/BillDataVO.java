/*
 * Holds a test bill's header fields and lets subclasses set them in one chain. Each setter stores
 * its value and returns this cast to the subclass type T, so a chain such as
 * New().setOrg(o).setCurrency(c) keeps the concrete type. The exchange rate starts at one and the
 * bill status starts at "A" until a setter changes them.
 */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 测试单据表头数据（链式设置）
 */
@SuppressWarnings("unchecked")
public abstract class BillDataVO<T extends BillDataVO<T>> {

    public DynamicObject org;
    public long currency;
    public BigDecimal exchangerate = BigDecimal.ONE;
    public String billNo;
    public String billStatus = "A";
    /** 付款（收款）性质 */
    public DynamicObject payproperty;

    public T setOrg(DynamicObject org) {
        this.org = org;
        // The unchecked cast holds only when a subclass passes itself as T, as every subclass
        // shown here does.
        return (T) this;
    }

    public T setCurrency(long currency) {
        this.currency = currency;
        return (T) this;
    }

    public T setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
        return (T) this;
    }

    public T setBillNo(String billNo) {
        this.billNo = billNo;
        return (T) this;
    }

    public T setBillStatus(String billStatus) {
        this.billStatus = billStatus;
        return (T) this;
    }

    public T setPayProperty(DynamicObject payproperty) {
        this.payproperty = payproperty;
        return (T) this;
    }
}
