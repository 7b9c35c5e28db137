/*
 * Stand-in for the platform: the current request's user, org, tenant, account and login IP, read
 * from the host settings.
 */
package kd.bos.context;

import host.Host;
import host.Values;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getOrgId() {
        return Values.toLong(Host.setting("orgId"));
    }

    public String getUserId() {
        return Host.text("userId");
    }

    public long getCurrUserId() {
        return Values.toLong(Host.setting("userId"));
    }

    public String getTenantId() {
        return Host.text("tenantId");
    }

    public String getAccountId() {
        return Host.text("accountId");
    }

    public String getLoginIP() {
        return Host.text("loginIP");
    }
}
