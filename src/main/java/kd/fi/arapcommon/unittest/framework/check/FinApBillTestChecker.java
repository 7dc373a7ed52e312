/*
 * Asserts settlement and lock figures on a financial payable bill at three levels, header, detail
 * row and plan row, each by handing field names and expected values to TestCheckUtil, which pairs
 * them by position.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务应付单校验
 */
public class FinApBillTestChecker {

    /**
     * 表头的应付金额、应付本位币金额、已结算金额、已结算本位币金额
     */
    public static void validateApFinHeadSettleAmt(DynamicObject finBill, BigDecimal priceTaxTotal, BigDecimal priceTaxTotalBase,
                                                  BigDecimal settledAmt, BigDecimal settledAmtBase) {
        // The header is checked on the bill object itself; the row label in a failure message
        // appears only if the object's type has a seq property.
        TestCheckUtil.check("应付结算", finBill, new String[] {"pricetaxtotal", "pricetaxtotalbase", "settleamount", "settleamountbase"},
                priceTaxTotal, priceTaxTotalBase, settledAmt, settledAmtBase);
    }

    /**
     * 明细行的已锁定、应付、已结算、已结算本位币、应付本位币、未核销金额
     */
    public static void validateApFinDetailLockAndSettleAmt(DynamicObject row, BigDecimal lockedAmt, BigDecimal priceTaxTotal,
                                                           BigDecimal settledAmt, BigDecimal settledLocAmt, BigDecimal priceTaxTotalBase,
                                                           BigDecimal unverifyAmt) {
        // priceTaxTotalBase comes fifth, after the settled amounts, to match e_pricetaxtotalbase's
        // place in the field array.
        TestCheckUtil.check("应付结算", row, new String[] {"lockedamt", "e_pricetaxtotal", "settledamt", "settledlocamt",
                "e_pricetaxtotalbase", "e_unverifyamt"}, lockedAmt, priceTaxTotal, settledAmt, settledLocAmt, priceTaxTotalBase, unverifyAmt);
    }

    /**
     * 计划行的已锁定、计划、已结算、已结算本位币、计划本位币、未核销金额
     */
    public static void validateApFinPlanLockAndSettleAmt(DynamicObject plan, BigDecimal lockedAmt, BigDecimal planAmt, BigDecimal settledAmt,
                                                         BigDecimal settledLocAmt, BigDecimal planLocAmt, BigDecimal unverifyAmt) {
        // Same layout as the detail check but on plan-row fields; planLocAmt is fifth to line up
        // with planpricetaxloc.
        TestCheckUtil.check("应付结算", plan, new String[] {"planlockedamt", "planpricetax", "plansettledamt", "plansettledlocamt",
                "planpricetaxloc", "unplanverifyamt"}, lockedAmt, planAmt, settledAmt, settledLocAmt, planLocAmt, unverifyAmt);
    }
}
