/*
 * Holds one test detail row's values for BillTestDataBuilder, with fluent setters that return the
 * concrete subclass so calls can be chained.
 */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

/**
 * 测试单据明细行数据（链式设置）：金额 = 单价 × 数量
 */
@SuppressWarnings("unchecked")
public abstract class BillDataDetailVO<T extends BillDataDetailVO<T>> {

    /**
     * Zero leaves the row number unset when the bill is built.
     */
    public int seq;
    /**
     * Defaults of quantity 1 and price 0 give a zero amount until a price is set.
     */
    public BigDecimal quantity = BigDecimal.ONE;
    public BigDecimal price = BigDecimal.ZERO;
    /** 核心单据编号、核心单据行号 */
    public String corebillno;
    public long corebillentryseq;
    /** 成组编号、成组序号 */
    public String groupnumber;
    public String groupseq;

    public T setSeq(int seq) {
        this.seq = seq;
        // The unchecked cast holds as long as each subclass names itself as T.
        return (T) this;
    }

    public T setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return (T) this;
    }

    public T setPrice(BigDecimal price) {
        this.price = price;
        return (T) this;
    }

    public T setCorebillno(String corebillno) {
        this.corebillno = corebillno;
        return (T) this;
    }

    public T setCorebillentryseq(long corebillentryseq) {
        this.corebillentryseq = corebillentryseq;
        return (T) this;
    }

    public T setGroupnumber(String groupnumber) {
        this.groupnumber = groupnumber;
        return (T) this;
    }

    public T setGroupseq(String groupseq) {
        this.groupseq = groupseq;
        return (T) this;
    }
}
