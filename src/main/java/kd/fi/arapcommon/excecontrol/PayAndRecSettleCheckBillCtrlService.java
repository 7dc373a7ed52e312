/*
 * Blocks an operation when any given payment or receipt bill still has an unsettled amount on an
 * entry row. It takes a set of bill ids and a settlement relation value, and queries cas_paybill
 * or cas_recbill according to that relation. It throws a KDBizException naming the first bill
 * found with a nonzero unsettled amount. Any other relation value, or a wrong argument count,
 * returns null without checking.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class PayAndRecSettleCheckBillCtrlService implements IExecCtrlService<Object> {

    @Override
    public <T> T execute(final Object... param) {
        if (param == null || param.length != 2) {
            return null;
        }

        // param[0] is the set of bill ids and param[1] the settlement relation value.
        Set<Long> asstIdSet = (Set<Long>) param[0];
        String settleRelation = (String) param[1];
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            // The flat query returns one row per entry, so a bill with three entries is tested
            // three times and fails if any entry's e_unsettledamt is nonzero.
            DynamicObjectCollection payBillColl = QueryServiceHelper.query("cas_paybill",
                    "billno,entry.id,entry.e_unsettledamt", new QFilter[] {new QFilter("id", "in", asstIdSet)});

            for (DynamicObject payBill : payBillColl) {
                BigDecimal unSettleAmt = payBill.getBigDecimal("entry.e_unsettledamt");
                String billNo = payBill.getString("billno");
                // Any nonzero amount, positive or negative, counts as unsettled; 0.00 passes
                // because compareTo ignores scale.
                if (BigDecimal.ZERO.compareTo(unSettleAmt) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("付款单%s与上游没有完全结算，请检查。",
                            "PayAndRecSettleCheckBillCtrlService_0", "fi-arapcommon"), billNo));
                }

            }
        } else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            DynamicObjectCollection recBillColl = QueryServiceHelper.query("cas_recbill",
                    "billno,entry.id,entry.e_unsettledamt", new QFilter[] {new QFilter("id", "in", asstIdSet)});

            for (DynamicObject recBill : recBillColl) {
                BigDecimal unSettleAmt = recBill.getBigDecimal("entry.e_unsettledamt");
                String billNo = recBill.getString("billno");
                if (BigDecimal.ZERO.compareTo(unSettleAmt) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("收款单%s与上游没有完全结算，请检查。",
                            "PayAndRecSettleCheckBillCtrlService_1", "fi-arapcommon"), billNo));
                }

            }
        }
        // Null is also the result when every checked bill is fully settled.
        return null;
    }
}
