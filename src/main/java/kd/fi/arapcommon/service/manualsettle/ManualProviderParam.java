/*
 * Holds, in final fields, the settlement organization key and the counterparty handed to manual
 * write-off providers.
 */
package kd.fi.arapcommon.service.manualsettle;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 手工核销回调参数：结算组织、往来单位
 */
public class ManualProviderParam {

    private final Object orgPk;

    private final DynamicObject asstact;

    public ManualProviderParam(Object orgPk, DynamicObject asstact) {
        this.orgPk = orgPk;
        this.asstact = asstact;
    }

    public Object getOrgPk() {
        return orgPk;
    }

    public DynamicObject getAsstact() {
        return asstact;
    }
}
