/*
 * Stand-in for the platform: applications by number, from the host settings ("apps": number to id).
 */
package kd.bos.entity;

import java.util.Map;

import host.Host;

public class AppMetadataCache {

    @SuppressWarnings("unchecked")
    public static AppInfo getAppInfo(String appNumber) {
        Map<String, Object> apps = (Map<String, Object>) Host.setting("apps");
        Object id = apps == null ? null : apps.get(appNumber);
        if (id == null) {
            throw new IllegalArgumentException("no application " + appNumber);
        }
        return new AppInfo(id.toString());
    }

    /** An application's identity. */
    public static class AppInfo {

        private final String id;

        public AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
