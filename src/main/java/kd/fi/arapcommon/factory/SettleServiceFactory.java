/*
 * Returns the settlement service for a settlement relation. A relation with no matching entity is
 * rejected, and every supported relation gets a new ArApSettleService instance.
 */
package kd.fi.arapcommon.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.ArApSettleService;

/**
 * 按结算关系取结算服务
 */
public class SettleServiceFactory {

    public static AbstractSettleTemplate getService(String settleRelation) {
        // A relation is unsupported when SettleRelationEnum returns an empty result for it; the
        // exception message repeats the relation as given.
        if (SettleRelationEnum.getEntityByRelation(settleRelation).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的结算关系：%s", "SettleServiceFactory_0", "fi-arapcommon"),
                    settleRelation));
        }
        return new ArApSettleService();
    }
}
