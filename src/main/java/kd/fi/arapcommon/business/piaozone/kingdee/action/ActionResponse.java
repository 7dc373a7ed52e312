/*
 * Common errcode/description shape of invoice-cloud answers, including the "9999" failure that
 * AbstractActionXh builds.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

/**
 * 发票云的应答：错误码（"0000" 为成功）及描述
 */
public class ActionResponse {

    public String errcode;

    public String description;

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }
}
