/*
 * Maps time zone record ids to their number field with one query on inte_timezone. Null or empty
 * input and an empty query result both give a new empty map.
 */
package kd.bd.assistant.plugin.basedata.service.timezone;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TimeZoneService {

    public static Map<Long, String> getFidToZoneIdMap(Set<Long> timeZoneFidSet) {
        if (null == timeZoneFidSet || timeZoneFidSet.isEmpty()) {
            return new HashMap<>(0);
        }

        DynamicObjectCollection tzResults = QueryServiceHelper.query("inte_timezone", "id,number", new QFilter[]{new QFilter("id", "in", timeZoneFidSet)});
        if (null != tzResults && !tzResults.isEmpty()) {
            Map<Long, String> result = new HashMap<>(timeZoneFidSet.size());
            for (DynamicObject tz : tzResults) {
                Long id = tz.getLong("id");
                // Rows with a null or zero id are skipped, and ids missing from the table are
                // absent from the map.
                if (null != id && id.longValue() != 0L) {
                    result.put(id, tz.getString("number"));
                }
            }
            return result;
        } else {
            return new HashMap<>(0);
        }
    }

}
