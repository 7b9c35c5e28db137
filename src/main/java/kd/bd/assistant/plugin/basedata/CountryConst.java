/*
 * Field keys of the country entity.
 */
package kd.bd.assistant.plugin.basedata;

public interface CountryConst {

    /** The preset-data flag of a country. */
    String COUNTRY_SYSTEM_FIELD = "issystem";
}
