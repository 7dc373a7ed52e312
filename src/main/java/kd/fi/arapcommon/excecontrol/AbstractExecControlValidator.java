/*
 * Base for exec-control validators. Subclasses declare the fields they need in preparePropertys
 * and report errors through addMessage, which forwards to the platform validator's error list.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 事中监控校验器：由事中监控配置的插件类创建（ExecCtrlHelper.getExecControlValidator）
 */
public abstract class AbstractExecControlValidator extends AbstractValidator {

    /**
     * 校验需要加载的字段
     */
    public abstract Set<String> preparePropertys();

    /**
     * 记录一条校验错误
     */
    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }
}
