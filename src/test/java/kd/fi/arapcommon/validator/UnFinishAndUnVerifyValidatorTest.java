/*
 * Checks two validators: UnFinishECValidator, which refuses deleting bills that hold an unfinished
 * distributed transaction of the given kinds, and VerifyRecordUnVerifyValidator, which refuses
 * un-verifying purchase write-off records. Bills are saved first so each has an id, and every
 * error is prefixed with that id so the assertions show which bill failed.
 */
package kd.fi.arapcommon.validator;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.extended;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.arapcommon.enums.ECTxBizEnum;

public class UnFinishAndUnVerifyValidatorTest {

    /**
     * The entity key comes from the first bill, so all bills must be of one entity and at least
     * one must be given.
     */
    private static List<String> validate(AbstractValidator validator, DynamicObject... bills) {
        validator.setEntityKey(bills[0].getDataEntityType().getName());
        validator.setDataEntities(extended(bills));
        validator.validate();
        return validator.getValidateResult().getValidateErrors().stream().map(e -> e.getPkValue() + " " + e.getMessage())
                .collect(Collectors.toList());
    }

    @Test
    public void billsWithAnUnfinishedTransactionOfTheGivenKindsCannotBeDeleted() {
        DynamicObject matching = save(bill("ap_invoice", "billno", "FP-1"));
        DynamicObject other = save(bill("ap_invoice", "billno", "FP-2"));
        DynamicObject free = save(bill("ap_invoice", "billno", "FP-3"));
        // Only FP-1 is logged under a kind the validator checks; FP-2's kind fi_ar_other is not in
        // its list and FP-3 has none, so only FP-1 is reported.
        TxCheckUtil.logUnfinishedTx(ECTxBizEnum.INVOICE_MATCH.getKey(), Arrays.asList(matching.getString("id")));
        TxCheckUtil.logUnfinishedTx("fi_ar_other", Arrays.asList(other.getString("id")));

        assertEquals(Collections.singletonList(matching.getPkValue() + " 存在未完成的分布式事务，不能删除，请通过“联查>联查事务日志”功能查看对应的信息或在“分布式管理-分布式事务-事务查询”菜单查看相关信息。"),
                validate(new UnFinishECValidator(Arrays.asList(ECTxBizEnum.INVOICE_MATCH, ECTxBizEnum.INVOICE_WRITEBACK)), matching, other, free));
    }

    /**
     * Saves a cal_purwfrecord with the given seq and relation, automatic verify type, fixed
     * write-off type and scheme ids, and one entry row carrying e_hadwrittenoff.
     */
    private static DynamicObject record(String entity, int seq, String relation, boolean hadWrittenOff) {
        DynamicObject record = bill(entity, "verifyseq", seq, "verifyrelation", relation, "verifytype", "auto",
                "writeofftypeid", 1363765058710014976L, "wfscheme", 1363851625696857088L);
        row(record, "entry", "e_hadwrittenoff", hadWrittenOff);
        return save(record);
    }

    @Test
    public void chargeOffAndChargedOffAndLinkGeneratedPurchaseRecordsCannotBeUnVerified() {
        // Without the parameter all three automatic records are refused as link-generated,
        // whatever their relation or written-off flag.
        DynamicObject chargeOff = record("cal_purwfrecord", 1, "purwrittenoff", false);
        DynamicObject chargedOff = record("cal_purwfrecord", 2, "purverify", true);
        DynamicObject linkGenerated = record("cal_purwfrecord", 3, "purverify", false);
        assertEquals(Arrays.asList(
                chargeOff.getPkValue() + " 核销序号“1”，关联关系生成的核销记录，不允许手工反核销，请通过反审核业务单据处理。",
                chargedOff.getPkValue() + " 核销序号“2”，关联关系生成的核销记录，不允许手工反核销，请通过反审核业务单据处理。",
                linkGenerated.getPkValue() + " 核销序号“3”，关联关系生成的核销记录，不允许手工反核销，请通过反审核业务单据处理。"),
                validate(new VerifyRecordUnVerifyValidator(), chargeOff, chargedOff, linkGenerated));

        // parameter closepurunwfcheck = 1: link-generated records are no longer blocked
        DB.execute(new DBRoute("scm"), "insert into t_im_invdbparam (fkey, fvalue) values (?, ?)", new Object[] {"closepurunwfcheck", "1"});
        // The inserted row stays for the rest of the run, since the H2 database behind the scm
        // route lives until the JVM ends. Once manual, the third record passes, and the first two
        // are refused as charge-off and charged-off records.
        linkGenerated.set("verifytype", "manual");
        assertEquals(Arrays.asList(
                chargeOff.getPkValue() + " 核销序号“1”，冲销的核销记录无法反核销。",
                chargedOff.getPkValue() + " 核销序号“2”，被冲销的核销记录无法反核销。"),
                validate(new VerifyRecordUnVerifyValidator(), chargeOff, chargedOff, linkGenerated));
    }
}
