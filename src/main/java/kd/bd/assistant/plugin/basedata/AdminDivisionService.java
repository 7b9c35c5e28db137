/*
 * Preset-data version checks for administrative divisions and countries. handlePreSetNotify gives
 * the id of the newest bd_predata_version of the source that is not yet updated, or 0 when there
 * is none.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bd.assistant.plugin.basedata.constant.NbdConst;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdminDivisionService {

    public static Long handlePreSetNotify(String source) {
        QFilter filter = new QFilter("source", "=", source).and("isupdate", "=", Boolean.FALSE);
        DynamicObjectCollection versions = QueryServiceHelper.query(NbdConst.BD_PREDATA_VERSION, "id",
                filter.toArray(), "createtime desc", 1);
        return versions.isEmpty() ? 0L : versions.get(0).getLong("id");
    }
}
