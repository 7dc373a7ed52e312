package kd.fi.arapcommon.excecontrol;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 其他应用单据的事中监控：由调用方按 preparePropertys 加载单据后校验
 */
public interface IOthersExecCtrlService {

    /**
     * 校验需要加载的字段
     */
    Set<String> preparePropertys();

    /**
     * @return key：单据id，value：错误信息
     */
    Map<Long, String> validate(DynamicObject[] others);
}
