/*
 * Permission checks for the current user in the current org. hasRight asks
 * PermissionServiceHelper.checkPermission the way CurrencyListPlugin does, in the org dimension,
 * and treats 0 as no right.
 */
package kd.bd.assistant.plugin.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtil {

    public static boolean hasRight(String appId, String entityNumber, String permItemId) {
        RequestContext context = RequestContext.get();
        return PermissionServiceHelper.checkPermission(Long.parseLong(context.getUserId()), "DIM_ORG",
                context.getOrgId(), appId, entityNumber, permItemId) != 0;
    }
}
