// Stand-in for the host platform: calls a service of another app; the only one reached here is the invoice
// service imc/rim/FpzsService, itself a stand-in (invoicecloud.RimFpzsService).
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Map;

import invoicecloud.RimFpzsService;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = Map.of("imc/rim/FpzsService", new RimFpzsService());

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new KDBizException("Service " + cloudId + "/" + appId + "/" + serviceName + " is not available.");
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (ReflectiveOperationException e) {
                    throw new KDBizException("Service " + serviceName + "." + methodName + " failed: " + e.getCause());
                }
            }
        }
        throw new KDBizException("Service " + serviceName + " has no method " + methodName);
    }
}
