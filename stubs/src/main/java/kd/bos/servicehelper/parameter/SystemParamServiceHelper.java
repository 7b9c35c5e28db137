/*
 * Stand-in for the platform: bill parameters, kept with the host settings ("billParameters").
 */
package kd.bos.servicehelper.parameter;

import java.util.Map;

import host.Host;

public class SystemParamServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object getBillParameter(String formId, String key) {
        Map<String, Object> all = (Map<String, Object>) Host.settings().get("billParameters");
        Map<String, Object> form = all == null ? null : (Map<String, Object>) all.get(formId);
        return form == null ? null : form.get(key);
    }
}
