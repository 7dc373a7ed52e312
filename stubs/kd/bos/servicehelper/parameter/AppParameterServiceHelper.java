// Stand-in for the host platform: the apps' parameters, kept per app and org.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class AppParameterServiceHelper {

    private static final Map<String, Map<String, Object>> PARAMETERS = new HashMap<>();

    public static synchronized Object getParameter(String appNumber, long orgId, String key) {
        return PARAMETERS.getOrDefault(appNumber + "/" + orgId, new HashMap<>()).get(key);
    }

    public static synchronized void saveParameters(String appNumber, long orgId, Map<String, Object> parameters) {
        PARAMETERS.computeIfAbsent(appNumber + "/" + orgId, k -> new HashMap<>()).putAll(parameters);
    }
}
