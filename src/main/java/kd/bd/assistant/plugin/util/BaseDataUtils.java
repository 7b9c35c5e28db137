/*
 * Tree data of base data. getCountryTreeDataWithEnabled lists the enabled countries by number as
 * leaf nodes under the country tree's root: id, name in the current language, parentid and
 * isleaf.
 */
package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataUtils {

    /** Id of the country tree's root node, shared with AdminDivisionLevelTreeListView. */
    private static final String COUNTRY_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    public static List<Map<String, String>> getCountryTreeDataWithEnabled() {
        List<Map<String, String>> nodes = new ArrayList<>();
        for (DynamicObject country : QueryServiceHelper.query("bd_country", "id,name",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number asc")) {
            Map<String, String> node = new HashMap<>(4);
            node.put("id", country.getString("id"));
            node.put("name", country.getString("name"));
            node.put("parentid", COUNTRY_ROOT_ID);
            node.put("isleaf", "true");
            nodes.add(node);
        }
        return nodes;
    }
}
