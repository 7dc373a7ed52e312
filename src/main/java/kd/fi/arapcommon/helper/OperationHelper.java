/*
 * Test helper that fails a JUnit assertion when an operation result is not successful.
 */
package kd.fi.arapcommon.helper;

import org.junit.Assert;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;

/**
 * 操作结果
 */
public class OperationHelper {

    /**
     * 操作不成功时以操作结果的提示及校验信息失败
     */
    public static void assertResult(OperationResult result) {
        if (!result.isSuccess()) {
            // The failure text starts with the result message (String.valueOf turns null into
            // "null"), followed by each validation error message separated by spaces.
            StringBuilder message = new StringBuilder(String.valueOf(result.getMessage()));
            for (ValidateResult error : result.getValidateResult().getValidateErrors()) {
                message.append(' ').append(error.getMessage());
            }
            Assert.fail(message.toString());
        }
    }
}
