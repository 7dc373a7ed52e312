/*
 * Static registry that maps three receivable and payable bill entities to their BillModel; it is
 * filled once when the class loads.
 */
package kd.fi.arapcommon.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 按实体取单据字段标识
 */
public class BillModelFactory {

    private static final Map<String, BillModel> MODELS = new HashMap<>(4);

    static {
        MODELS.put("ap_finapbill", new BillModel("detailentry", "planentity", "e_pricetaxtotalbase"));
        MODELS.put("ar_finarbill", new BillModel("entry", "planentity", "e_reclocalamt"));
        // ap_busbill has no plan entry and no local-currency total, so those fields of its model
        // are null.
        MODELS.put("ap_busbill", new BillModel("entry", null, null));
    }

    /**
     * @return 实体的字段标识；未知实体返回 null
     */
    public static BillModel getModel(String entity) {
        // Returns null for any entity not registered above.
        return MODELS.get(entity);
    }
}
