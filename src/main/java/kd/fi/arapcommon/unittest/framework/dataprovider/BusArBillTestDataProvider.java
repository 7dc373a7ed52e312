/*
 * Builds and saves an estimated receivable bill through BillTestDataBuilder, using the ar_busbill
 * entry field names.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataVO;

/**
 * 暂估应收单测试数据
 */
public class BusArBillTestDataProvider {

    /**
     * 按单价、数量构造并保存暂估应收单
     */
    public static DynamicObject buildByPriceAndQuantity(BusArBillDataVO billInfo, List<BusArBillDataDetailVO> details) {
        // The unwritten-off and uninvoiced fields get the full quantity, amount and local amount,
        // so the new bill starts fully open for write-off and invoicing.
        return BillTestDataBuilder.build("ar_busbill", billInfo, details,
                new String[] {"entry", "e_quantity", "e_price", "e_amount", "e_pricetaxtotal", "e_localamt", "e_corebillno", "e_corebillentryseq", "e_groupnumber", "e_groupseq"},
                new String[] {"e_unwoffqty", "e_uninvqty"}, new String[] {"e_unwoffamt", "e_uninvamt"},
                new String[] {"e_unwofflocamt", "e_uninvlocamt"});
    }
}
