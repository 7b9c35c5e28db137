/*
 * Stand-in for the platform: the languages, and the current one from the host settings
 * ("language", zh_CN when unset).
 */
package kd.bos.lang;

import java.util.Locale;

import host.Host;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        String language = Host.text("language");
        return language == null ? zh_CN : Lang.valueOf(language);
    }

    public Locale getLocale() {
        String[] parts = name().split("_");
        return new Locale(parts[0], parts[1]);
    }
}
