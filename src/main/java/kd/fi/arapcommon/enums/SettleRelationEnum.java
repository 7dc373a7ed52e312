/*
 * Maps each settlement relation code to its main and auxiliary bill entities; the two
 * self-settlement relations use the same entity on both sides.
 */
package kd.fi.arapcommon.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 结算关系：主方实体与辅方实体
 */
public enum SettleRelationEnum {

    // 应付付款结算
    APPAYSETTLE("appaysettle", "ap_finapbill", "cas_paybill"),
    // 应收收款结算
    RECSETTLE("recsettle", "ar_finarbill", "cas_recbill"),
    // 收款自身结算
    RECSELF("recself", "cas_recbill", "cas_recbill"),
    // 付款自身结算
    PAYSELF("payself", "cas_paybill", "cas_paybill"),
    ;

    private final String value;

    private final String mainEntity;

    private final String asstEntity;

    SettleRelationEnum(String value, String mainEntity, String asstEntity) {
        this.value = value;
        this.mainEntity = mainEntity;
        this.asstEntity = asstEntity;
    }

    public String getValue() {
        return value;
    }

    /**
     * 结算关系对应的实体：[主方实体, 辅方实体]；未知的结算关系返回空列表
     */
    public static List<String> getEntityByRelation(String value) {
        // Linear search comparing the stored code with equals, so a null argument matches nothing
        // and gets the empty list. For example, "recself" gives [cas_recbill, cas_recbill].
        for (SettleRelationEnum relation : values()) {
            if (relation.value.equals(value)) {
                // Arrays.asList is fixed-size and the empty list is immutable, so callers cannot
                // add to the result.
                return Arrays.asList(relation.mainEntity, relation.asstEntity);
            }
        }
        return Collections.emptyList();
    }
}
