/*
 * Creates an instance through the class's no-argument constructor.
 */
package kd.fi.arapcommon.dev;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 按类创建实例
 */
public class BeanFactory {

    /**
     * @throws KDException 类无法实例化时
     */
    public static <T> T getBean(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new KDException(new ErrorCode("BeanFactory_0", ResManager.loadKDString("无法创建%s的实例：%s", "BeanFactory_0", "fi-arapcommon")),
                    clazz.getName(), e.toString());
        }
    }
}
