/*
 * Stand-in for the platform: writes bill parameters into the host settings ("billParameters").
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import host.Host;

public class ParameterWriter {

    @SuppressWarnings("unchecked")
    public static void saveBillParameter(String formId, Map<String, Object> values) {
        Map<String, Object> all = (Map<String, Object>) Host.settings()
                .computeIfAbsent("billParameters", k -> new HashMap<String, Object>());
        ((Map<String, Object>) all.computeIfAbsent(formId, k -> new HashMap<String, Object>())).putAll(values);
    }
}
