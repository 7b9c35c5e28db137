/*
 * Stand-in for the platform: flat queries on the stand-in store that keep multi-language values
 * whole when the hint asks for it, and new records.
 */
package kd.bos.orm;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {

    private final Hint hint = new Hint();

    public static ORM create() {
        return new ORM();
    }

    public Hint hint() {
        return hint;
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.rows(entityName, selectFields, filters, orderBys, 0, hint.loadMultiLang);
    }

    /** How a query loads its values. */
    public static class Hint {

        private boolean loadMultiLang;

        public void setLoadMultiLang(boolean loadMultiLang) {
            this.loadMultiLang = loadMultiLang;
        }
    }
}
