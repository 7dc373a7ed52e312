/*
 * Business exception built from an error code; thrown when no invoice-cloud setting matches an
 * organization or tax number.
 */
package kd.fi.arapcommon.business.piaozone.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 发票云调用异常
 */
public class PZAuthException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public PZAuthException(ErrorCode errorCode) {
        super(errorCode);
    }
}
