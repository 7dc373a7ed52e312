/*
 * Looks up a material's unit conversion rate. Equal units give one without any query. Otherwise
 * bd_unitconversion is read for the material and unit pair, and when no row is found a localized
 * business exception names the material and both units.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 公共查询
 */
public class QueryUtil {

    /**
     * 物料从计量单位到目标单位的换算率：同一单位为1，否则取物料的单位换算
     */
    public BigDecimal getConvertRate(long materialId, long fromUnitId, long toUnitId) {
        if (fromUnitId == toUnitId) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("material", "=", materialId).and("fromunit", "=", fromUnitId).and("tounit", "=", toUnitId);
        DynamicObject[] conversions = BusinessDataServiceHelper.load("bd_unitconversion", "convertrate", new QFilter[] {filter});
        if (conversions.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("物料%1$s没有计量单位%2$s到%3$s的换算关系。", "QueryUtil_0", "fi-arapcommon"),
                    materialId, fromUnitId, toUnitId));
        }
        // When several rows match, only the first one is used.
        return conversions[0].getBigDecimal("convertrate");
    }
}
