/*
 * Builds and saves a financial payable bill through BillTestDataBuilder with the ap_finapbill
 * detail entry names.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;

/**
 * 财务应付单测试数据
 */
public class FinApBillTestDataProvider {

    /**
     * 按单价、数量构造并保存财务应付单
     */
    public static DynamicObject buildByPriceAndQuantity(FinApBillDataVO billInfo, List<FinApBillDataDetailVO> details) {
        // No quantity copies; price-tax total goes to unlockamt and unsettleamt and the local
        // amount to unsettleamtbase, so the new bill is fully unlocked and unsettled.
        return BillTestDataBuilder.build("ap_finapbill", billInfo, details,
                new String[] {"detailentry", "quantity", "price", "e_amount", "e_pricetaxtotal", "e_pricetaxtotalbase", "e_corebillno", "e_corebillentryseq", "e_groupnumber", "e_groupseq"},
                new String[0], new String[] {"unlockamt", "unsettleamt"}, new String[] {"unsettleamtbase"});
    }
}
