/*
 * Business exception for a bill whose amount fields fail a check; the message puts the bill number
 * in front of the given text, using a localized template.
 */
package kd.fi.arapcommon.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 单据金额字段检查不通过
 */
public class AmountCheckExecption extends KDBizException {

    private static final long serialVersionUID = 1L;

    public AmountCheckExecption(String billNo, String message) {
        super(String.format(ResManager.loadKDString("单据%1$s：%2$s", "AmountCheckExecption_0", "fi-arapcommon"), billNo, message));
    }
}
