/*
 * Maps service numbers to constructors of exec-control services. getCtrlService builds a new
 * instance on every call, so no instance is shared between calls.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 事中监控服务注册表：编号 -> 服务，每次调用创建新实例
 */
public class ExecCtrlServiceFactory {

    /**
     * Filled once in the static block and only read afterwards, so the plain HashMap is never
     * written after class initialisation.
     */
    private static final Map<String, Supplier<IExecCtrlService<?>>> SERVICES = new HashMap<>(8);

    static {
        SERVICES.put("ArApBillOperateCtrlService", ArApBillOperateCtrlService::new);
        SERVICES.put("PayAndRecSettleCheckBillCtrlService", PayAndRecSettleCheckBillCtrlService::new);
        SERVICES.put("FinApLockAmtCtrlService", FinApLockAmtCtrlService::new);
        SERVICES.put("FinApQtyExcessService", FinApQtyExcessService::new);
        SERVICES.put("BusApQtyExcessService", BusApQtyExcessService::new);
        SERVICES.put("ArRevUnVerifyCheckBillCtrlService", ArRevUnVerifyCheckBillCtrlService::new);
    }

    /**
     * @return 编号对应的服务；未注册的编号返回 null
     */
    @SuppressWarnings("unchecked")
    public static <T> IExecCtrlService<T> getCtrlService(String number) {
        Supplier<IExecCtrlService<?>> service = SERVICES.get(number);
        // The unchecked cast lets the caller choose T, and a wrong choice is not caught here.
        // "FinApLockAmtCtrlService" yields a fresh FinApLockAmtCtrlService; an unknown number
        // yields null.
        return service == null ? null : (IExecCtrlService<T>) service.get();
    }
}
