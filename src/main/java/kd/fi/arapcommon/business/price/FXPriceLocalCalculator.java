/*
 * Holds foreign-currency amounts with their rate, quotation and precision; after calculate() the
 * getters expose the local-currency results. Every getter returns null until calculate has run.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 外币金额折本位币：直接汇率（报价方式 "0"）乘汇率，间接汇率（"1"）除以汇率，按本位币精度四舍五入。
 * 含税时以价税合计折算，金额取价税合计本位币减税额本位币；不含税时以金额折算，价税合计取两者之和。
 */
public class FXPriceLocalCalculator {

    private final boolean isIncludeTax;
    private final BigDecimal tax;
    private final BigDecimal amount;
    private final BigDecimal discountAmount;
    private final BigDecimal exchangeRate;
    private final int basePrecision;
    private final BigDecimal adjustAmount;
    private final String quotation;

    private BigDecimal amountLocal;
    private BigDecimal taxLocal;
    private BigDecimal priceTaxTotalLocal;
    private BigDecimal discountamountLocal;
    private BigDecimal adjustamtlocal;

    public FXPriceLocalCalculator(boolean isIncludeTax, BigDecimal tax, BigDecimal amount, BigDecimal discountAmount,
                                  BigDecimal exchangeRate, int basePrecision, BigDecimal adjustAmount, String quotation) {
        this.isIncludeTax = isIncludeTax;
        this.tax = tax;
        this.amount = amount;
        this.discountAmount = discountAmount;
        this.exchangeRate = exchangeRate;
        this.basePrecision = basePrecision;
        this.adjustAmount = adjustAmount;
        this.quotation = quotation;
    }

    public void calculate() {
        // Tax is converted on its own in both branches, so the total and the amount always differ
        // by exactly taxLocal.
        taxLocal = toLocal(tax);
        if (isIncludeTax) {
            // Example with rate 0.5, precision 2, amount 0.01 and tax 0.01: taxLocal is 0.01. With
            // tax included, the total is 0.02×0.5=0.01 and amountLocal is 0.00; without it,
            // amountLocal is 0.01 and the total is 0.02.
            priceTaxTotalLocal = toLocal(amount.add(tax));
            amountLocal = priceTaxTotalLocal.subtract(taxLocal);
        } else {
            amountLocal = toLocal(amount);
            priceTaxTotalLocal = amountLocal.add(taxLocal);
        }
        // Discount and adjustment are converted independently and take no part in the totals.
        discountamountLocal = toLocal(discountAmount);
        adjustamtlocal = toLocal(adjustAmount);
    }

    private BigDecimal toLocal(BigDecimal foreign) {
        if ("1".equals(quotation)) {
            // The quotient is rounded straight to basePrecision; a zero rate throws
            // ArithmeticException here.
            return foreign.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
        }
        // Any quotation other than "1", including null, multiplies, and the product is rounded
        // once at the end.
        return foreign.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public BigDecimal getDiscountamountLocal() {
        return discountamountLocal;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }
}
