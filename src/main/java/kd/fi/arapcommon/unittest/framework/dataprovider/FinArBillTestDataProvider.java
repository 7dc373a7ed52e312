/*
 * Builds and saves a financial receivable bill through BillTestDataBuilder with the ar_finarbill
 * entry names.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;

/**
 * 财务应收单测试数据
 */
public class FinArBillTestDataProvider {

    /**
     * 按单价、数量构造并保存财务应收单
     */
    public static DynamicObject buildByPriceAndQuantity(FinArBillDataVO billInfo, List<FinArBillDataDetailVO> details) {
        // No quantity copies; price-tax total fills e_unlockamt and e_unsettledamt and the local
        // amount e_unsettlelocalamt, so the new bill starts fully open.
        return BillTestDataBuilder.build("ar_finarbill", billInfo, details,
                new String[] {"entry", "e_quantity", "e_price", "e_amount", "e_pricetaxtotal", "e_reclocalamt", "e_corebillno", "e_corebillentryseq", "e_groupnumber", "e_groupseq"},
                new String[0], new String[] {"e_unlockamt", "e_unsettledamt"}, new String[] {"e_unsettlelocalamt"});
    }
}
