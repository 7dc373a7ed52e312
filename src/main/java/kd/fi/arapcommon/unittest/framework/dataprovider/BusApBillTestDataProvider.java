/*
 * Builds and saves an estimated payable bill through BillTestDataBuilder, using the ap_busbill
 * entry field names.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataVO;

/**
 * 暂估应付单测试数据
 */
public class BusApBillTestDataProvider {

    /**
     * 按单价、数量构造并保存暂估应付单
     */
    public static DynamicObject buildByPriceAndQuantity(BusApBillDataVO billInfo, List<BusApBillDataDetailVO> details) {
        // Quantity, amount and local amount are also written to the unwritten-off and uninvoiced
        // fields, so a new bill starts with nothing written off or invoiced.
        return BillTestDataBuilder.build("ap_busbill", billInfo, details,
                new String[] {"entry", "e_quantity", "e_price", "e_amount", "e_pricetaxtotal", "e_localamt", "e_corebillno", "e_corebillentryseq", "e_groupnumber", "e_groupseq"},
                new String[] {"e_unwoffqty", "e_uninvqty"}, new String[] {"e_unwoffamt", "e_uninvamt"},
                new String[] {"e_unwofflocamt", "e_uninvlocamt"});
    }
}
