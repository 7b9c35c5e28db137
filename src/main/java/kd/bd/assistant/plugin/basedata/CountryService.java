/*
 * Reads the preset flag of stored countries, found by number or by id; an unknown country is not
 * preset.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CountryService {

    public boolean isSystemFromNumber(String number) {
        return isSystem(new QFilter("number", "=", number));
    }

    public boolean isSystemFromId(Object id) {
        return isSystem(new QFilter("id", "=", Long.valueOf(id.toString())));
    }

    private boolean isSystem(QFilter filter) {
        DynamicObject country = QueryServiceHelper.queryOne("bd_country", CountryConst.COUNTRY_SYSTEM_FIELD,
                filter.toArray());
        return country != null && country.getBoolean(CountryConst.COUNTRY_SYSTEM_FIELD);
    }
}
