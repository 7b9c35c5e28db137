/*
 * Stand-in for the platform: a text held per language.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String locale);

    void setItem(String locale, String value);
}
