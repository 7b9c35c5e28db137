/*
 * Stand-in for the platform: 1 when the host settings grant the user the permission item on the
 * entity ("permissions": user, entity, item), else 0.
 */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;

import host.Host;
import host.Values;

public class PermissionServiceHelper {

    @SuppressWarnings("unchecked")
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum,
                                      String permItemId) {
        List<Map<String, Object>> grants = (List<Map<String, Object>>) Host.setting("permissions");
        if (grants != null) {
            for (Map<String, Object> grant : grants) {
                if (Values.same(grant.get("user"), userId) && entityNum.equals(grant.get("entity"))
                        && permItemId.equals(grant.get("item"))) {
                    return 1;
                }
            }
        }
        return 0;
    }
}
