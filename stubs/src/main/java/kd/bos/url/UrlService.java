/*
 * Stand-in for the platform: the platform's address for links, from the host settings.
 */
package kd.bos.url;

import host.Host;

public class UrlService {

    public static String getDomainContextUrl() {
        return Host.text("domainUrl");
    }

    public static String getAccountCookieUrl(String url, String tenantId, String accountId) {
        return url + "&tenantid=" + tenantId + "&accountid=" + accountId;
    }
}
