/*
 * Prevents write-off records from being reversed when they are charge-off records or have
 * themselves been charged off. For purchase write-off records, it also blocks automatic records
 * whose type and scheme match the two constants. A parameter read once from the scm database can
 * turn that purchase check off. The remaining checks then run on every entity, and each entity
 * gets at most one message.
 */
package kd.fi.arapcommon.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description: 核销记录反核销校验器
 */
public class VerifyRecordUnVerifyValidator extends AbstractValidator {
	/**
	 * Fixed write-off type and scheme ids; the purchase check compares the record's writeofftypeid
	 * and wfscheme ids against them.
	 */
	private static Long PURWRITEOFFTYPE_ID = 1363765058710014976L;
	private static Long PURWFSCHEME_LINKBILL_ID = 1363851625696857088L;
	@Override
    public void validate() {
        Set<String> chargeOffRelation = new HashSet<>(16);
        chargeOffRelation.add("finarwrittenoff");
        chargeOffRelation.add("saloutwrittenoff");
        chargeOffRelation.add("salreturnwrittenoff");
        chargeOffRelation.add("finapwrittenoff");
        chargeOffRelation.add("purwrittenoff");
        chargeOffRelation.add("purreturnwrittenoff");
        chargeOffRelation.add("purrecedwrittenoff");

		// The check stays on when the parameter row is missing, and any row whose value is 1 turns
		// it off.
		boolean isCheckPurUnWf = true;
		//参数 closepurunwfcheck 为 1 时，不校验关联关系生成的采购核销记录
		final DBRoute route = new DBRoute("scm");
		final SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fkey,fvalue from t_im_invdbparam where fkey = 'closepurunwfcheck'");
		try (DataSet paramSet = DB.queryDataSet(this.getClass().getName(), route, sqlBuilder)) {
			for (Row param : paramSet) {
				String value = param.getString("fvalue");
				if(value != null && "1".equals(value)) {
					isCheckPurUnWf = false;
				}
			}
		}

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject billInfo = extendedDataEntity.getDataEntity();
            int verifySeq = billInfo.getInt("verifyseq");
            String verifyRelation = billInfo.getString("verifyrelation");
			// Applies only to the cal_purwfrecord entity and only to auto verification with both
			// ids equal to the constants. A record rejected here skips the entry checks, so it
			// never gets a second message.
			if(isCheckPurUnWf && "cal_purwfrecord".equals(this.entityKey)){
				String verifyType = billInfo.getString("verifytype");
				if("auto".equals(verifyType)){
					DynamicObject wfType = billInfo.getDynamicObject("writeofftypeid");
					DynamicObject wfScheme = billInfo.getDynamicObject("wfscheme");
					if(wfType != null && Long.compare(PURWRITEOFFTYPE_ID,wfType.getLong("id")) == 0 && wfScheme != null && Long.compare(PURWFSCHEME_LINKBILL_ID,wfScheme.getLong("id"))== 0){
						this.addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("核销序号“%1$s”，关联关系生成的核销记录，不允许手工反核销，请通过反审核业务单据处理。", "VerifyRecordUnVerifyValidator_2", "fi-arapcommon"), verifySeq));
						continue;
					}
				}
			}
            DynamicObjectCollection entrys = billInfo.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                boolean isWrittenOff = entry.getBoolean("e_iswrittenoff");
                boolean hadWrittenOff = entry.getBoolean("e_hadwrittenoff");
                // The relation test does not depend on the entry, so a record with a charge-off
                // relation fails at its first entry. A record with no entries gets no message from
                // this loop.
                if (isWrittenOff || chargeOffRelation.contains(verifyRelation)) {
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("核销序号“%1$s”，冲销的核销记录无法反核销。", "VerifyRecordUnVerifyValidator_0", "fi-arapcommon"), verifySeq));
                    break;
                }
                // The break after either message means only the first failing entry reports.
                if (hadWrittenOff) {
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("核销序号“%1$s”，被冲销的核销记录无法反核销。", "VerifyRecordUnVerifyValidator_1", "fi-arapcommon"), verifySeq));
                    break;
                }
            }
        }
    }
}
