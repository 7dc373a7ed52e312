/*
 * Bill status with its stored code; AUDIT, code "C", is the only constant.
 */
package kd.fi.arapcommon.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    // 已审核
    AUDIT("C"),
    ;

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
