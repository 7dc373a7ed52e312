/*
 * Runs after a receivable revenue un-verify to confirm that the fields written back to the linked
 * bills are still consistent. execute collects billid values (receivable bills, ar_finarbill) and
 * assbillid values (revenue confirmation bills, ar_revcfmbill) from every entry of the passed
 * bills. It then checks the receivable bills first and the confirmation bills second. Each check
 * reloads only the fields it needs and validates every entry row through AmountCompareHelper
 * without saving anything. The first AmountCheckExecption stops the run and is rethrown as a
 * KDBizException with a localized message.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.helper.AmountCompareHelper;
import kd.fi.arapcommon.exception.AmountCheckExecption;

/**
 * 应收收入反核销 - 反核销后检查单据字段反写
 */
public class ArRevUnVerifyCheckBillCtrlService implements IExecCtrlService<Object> {
    @Override
    public Object execute(Object... param) {
        // If there is not exactly one argument, or the bill array below is empty, the check is
        // skipped and null is returned.
        if (param == null || param.length != 1) {
            return null;
        }

        // The single argument must be an array of DynamicObject, and each bill needs an entry
        // collection whose rows carry billid and assbillid.
        DynamicObject[] revBills = ((DynamicObject[]) param[0]);
        if (ObjectUtils.isEmpty(revBills)) {
            return null;
        }

        // The sets remove duplicates, so a bill referenced by several entries or revenue bills is
        // loaded and checked only once.
        Set<Long> mainBillIds = new HashSet<>(revBills.length);
        Set<Long> asstBillIds = new HashSet<>(revBills.length);
        for (DynamicObject revBill : revBills) {
            // 明细
            DynamicObjectCollection entrys = revBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                mainBillIds.add(entry.getLong("billid"));
                asstBillIds.add(entry.getLong("assbillid"));
            }
        }

        // Receivable bills are checked before confirmation bills, so when both are inconsistent
        // only the receivable bill error is reported.
        try {
            // 1、检查主单表体字段 - 只检查，不修改 | entry.billid
            checkMainBill(mainBillIds);
            // 2、检查辅单表体字段 - 只检查，不修改 | entry.assbillid
            checkAsstBill(asstBillIds);

            // Success returns null, the same value as the skipped cases, so callers cannot tell
            // them apart by the return value.
            return null;

        } catch (AmountCheckExecption e) {
            // Only the message text is carried into the business exception; the caught exception
            // is not attached as its cause.
            String message = e.getMessage();
            throw new KDBizException(
                    ResManager.loadKDString("应收收入反核销失败,反核销后检查单据字段反写异常：%s",
                            "ArRevUnVerifyCheckBillCtrlService_0", "fi-arapcommon", new Object[] { message }));
        }
    }

    // 检查辅单
    private void checkAsstBill(Set<Long> asstBillIds) {
        // Loads confirmation bills by id with only billno and the six entry quantity and amount
        // fields; ids that match no bill are simply absent from the result.
        DynamicObject[] revBills = BusinessDataServiceHelper.load("ar_revcfmbill",
                // select
                "billno,entry.e_confirmbaseqty,entry.e_recbaseqty,entry.e_unrecbaseqty,entry.e_confirmamt,entry.e_recamt,entry.e_unrecamt",
                // filter
                new QFilter[] { new QFilter("id", "in", asstBillIds) });

        // 收入确认单
        for (DynamicObject bill : revBills) {
            String billno = bill.getString("billno");
            // 明细
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            // Each row gets three quantity checks and then three amount checks. The four-argument
            // compare tests one field against the confirmed total, and the five-argument form
            // tests the sum of two fields against it. For example, a confirmed quantity of 10 with
            // 4 received and 6 unreceived fits, while 4 and 5 would not.
            for (DynamicObject entry : entrys) {
                // 1. 【明细】已应收基本数量（e_recbaseqty） - 同一方向&不能大于确认基本数量(e_confirmbaseqty)
                AmountCompareHelper.compare(billno, entry, "e_confirmbaseqty", "e_recbaseqty",
                        ResManager.loadKDString(
                                "明细分录已应收基本数量须同确认基本数量方向一致且不能大于确认基本数量。", "ArRevUnVerifyCheckBillCtrlService_1",
                                "fi-arapcommon"));
                // 2. 【明细】未应收基本数量（e_unrecbaseqty） - 同一方向&不能大于确认基本数量(e_confirmbaseqty)
                AmountCompareHelper.compare(billno, entry, "e_confirmbaseqty", "e_unrecbaseqty",
                        ResManager.loadKDString(
                                "明细分录未应收基本数量须同确认基本数量方向一致且不能大于确认基本数量。", "ArRevUnVerifyCheckBillCtrlService_2",
                                "fi-arapcommon"));

                // 3. 【明细】已应收基本数量（e_recbaseqty）+ 未应收基本数量（e_unrecbaseqty） = 确认基本数量(e_confirmbaseqty)
                AmountCompareHelper.compare(billno, entry, "e_confirmbaseqty", "e_recbaseqty", "e_unrecbaseqty",
                        ResManager.loadKDString(
                                "明细分录的“已应收基本数量”与“未应收基本数量”之和不等于“确认基本数量”。", "ArRevUnVerifyCheckBillCtrlService_3",
                                "fi-arapcommon"));

                // 4. 【明细】 已应收金额（e_recamt） - 同一方向&不能大于确认金额(e_confirmamt)
                AmountCompareHelper.compare(billno, entry, "e_confirmamt", "e_recamt",
                        ResManager.loadKDString(
                                "明细分录已应收金额须同确认金额方向一致且不能大于确认金额。", "ArRevUnVerifyCheckBillCtrlService_4",
                                "fi-arapcommon"));
                // 5. 【明细】 未应收金额（e_unrecamt） - 同一方向&不能大于确认金额(e_confirmamt)
                AmountCompareHelper.compare(billno, entry, "e_confirmamt", "e_unrecamt",
                        ResManager.loadKDString(
                                "明细分录未应收金额须同确认金额方向一致且不能大于确认金额。", "ArRevUnVerifyCheckBillCtrlService_5",
                                "fi-arapcommon"));
                // 6. 【明细】 已应收金额（e_recamt） + 未应收金额（e_unrecamt） = 确认金额(e_confirmamt)
                AmountCompareHelper.compare(billno, entry, "e_confirmamt", "e_recamt", "e_unrecamt",
                        ResManager.loadKDString(
                                "明细分录的“已应收金额”与“未应收金额”之和不等于“确认金额”。", "ArRevUnVerifyCheckBillCtrlService_6",
                                "fi-arapcommon"));

            }
        }

    }

    // 检查主单
    private void checkMainBill(Set<Long> mainBillIds) {
        // Loads receivable bills with the fields the six checks below need; billno is passed to
        // each compare along with the row.
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill",
                // select
                "billno,entry.e_baseunitqty,entry.e_confirmedbaseqty,entry.e_unconfirmbaseqty,entry.e_amount,entry.e_confirmedamt,entry.e_unconfirmamt",
                // filter
                new QFilter[] { new QFilter("id", "in", mainBillIds) });

        // 应收单
        for (DynamicObject bill : finArBills) {
            String billno = bill.getString("billno");
            // 明细
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            // Follows the same pattern as the confirmation bill check, but against base quantity
            // and amount: confirmed plus unconfirmed must equal the total, for example an amount
            // of 100 split as 30 confirmed and 70 unconfirmed.
            for (DynamicObject entry : entrys) {
                // 1.【明细】已确认基本数量（ e_confirmedbaseqty） - 同一方向&不能大于基本数量 (e_baseunitqty)
                AmountCompareHelper.compare(billno, entry, "e_baseunitqty", "e_confirmedbaseqty",
                        ResManager.loadKDString(
                                "明细分录已确认基本数量须同基本数量方向一致且不能大于基本数量。", "ArRevUnVerifyCheckBillCtrlService_7",
                                "fi-arapcommon"));
                // 2.【明细】未确认基本数量（ e_unconfirmbaseqty） - 同一方向&不能大于基本数量(e_baseunitqty)
                AmountCompareHelper.compare(billno, entry, "e_baseunitqty", "e_unconfirmbaseqty",
                        ResManager.loadKDString(
                                "明细分录未确认基本数量须同基本数量方向一致且不能大于基本数量。", "ArRevUnVerifyCheckBillCtrlService_8",
                                "fi-arapcommon"));

                // 3.【明细】已确认基本数量（e_confirmedbaseqty【已确认基本数量】） +
                // 未确认基本数量（e_unconfirmbaseqty【未确认基本数量】） = 基本数量（e_baseunitqty）
                AmountCompareHelper.compare(billno, entry, "e_baseunitqty", "e_confirmedbaseqty", "e_unconfirmbaseqty",
                        ResManager.loadKDString(
                                "明细分录的“已确认基本数量”与“未确认基本数量”之和不等于“基本数量”。", "ArRevUnVerifyCheckBillCtrlService_9",
                                "fi-arapcommon"));

                // 4.【明细】 已确认金额（e_confirmedamt） - 同一方向&不能大于金额（e_amount）
                AmountCompareHelper.compare(billno, entry, "e_amount", "e_confirmedamt",
                        ResManager.loadKDString(
                                "明细分录已确认金额须同金额方向一致且不能大于金额。", "ArRevUnVerifyCheckBillCtrlService_10",
                                "fi-arapcommon"));
                // 5.【明细】 未确认金额（e_unconfirmamt） - 同一方向&不能大于金额（e_amount）
                AmountCompareHelper.compare(billno, entry, "e_amount", "e_unconfirmamt",
                        ResManager.loadKDString(
                                "明细分录未确认金额须同金额方向一致且不能大于金额。", "ArRevUnVerifyCheckBillCtrlService_11",
                                "fi-arapcommon"));
                // 6.【明细】已确认金额 + 未确认金额 = 金额
                AmountCompareHelper.compare(billno, entry, "e_amount", "e_confirmedamt", "e_unconfirmamt",
                        ResManager.loadKDString(
                                "明细分录的“已确认金额”与“未确认金额”之和不等于“金额”。", "ArRevUnVerifyCheckBillCtrlService_12",
                                "fi-arapcommon"));

            }
        }

    }
}
