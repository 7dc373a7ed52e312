/*
 * Creates a refund-type receipt bill with one entry row for a given amount and saves it through
 * the save operation. It then optionally submits and audits it, passing each step's result to
 * OperationHelper.assertResult.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 收款单测试数据
 */
public class CasRecBillTestDataProvider {

    /**
     * 退款退票生成的收款单（一行，收款金额即退款金额）
     *
     * @param isSubmit 是否提交
     * @param isAudit  是否审核
     */
    public static DynamicObject createCasRecBillByReturnMoney(String billNo, BigDecimal amount, boolean isSubmit, boolean isAudit) {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        DynamicObject recBill = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_recbill"));
        recBill.set("billno", billNo);
        recBill.set("billstatus", "A");
        recBill.set("org", org);
        recBill.set("currency", BaseDataTestProvider.getCurrencyCNY());
        recBill.set("bizdate", new Date());
        recBill.set("isrefund", true);
        recBill.set("actrecamt", amount);
        // The one row holds the whole amount as receivable, unsettled and unlocked, so the new
        // bill starts fully open for settlement and locking.
        DynamicObject row = recBill.getDynamicObjectCollection("entry").addNew();
        row.set("e_settleorg", org);
        row.set("e_receivableamt", amount);
        row.set("e_unsettledamt", amount);
        row.set("e_unlockamt", amount);
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", "cas_recbill", new DynamicObject[] {recBill}, OperateOption.create()));
        // Audit needs submit first, so isAudit runs both steps whatever isSubmit is; isSubmit
        // alone runs only submit; neither leaves the bill saved in status A.
        for (String operation : isAudit ? new String[] {"submit", "audit"} : isSubmit ? new String[] {"submit"} : new String[0]) {
            // Later operations go by primary key, and the returned object is the in-memory one,
            // not reloaded after them.
            OperationHelper.assertResult(OperationServiceHelper.executeOperate(operation, "cas_recbill", new Object[] {recBill.getPkValue()},
                    OperateOption.create()));
        }
        return recBill;
    }
}
