/*
 * Stand-in for the platform: the rows of a query, read once in order.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The close body is empty in this stub, while the platform's DataSet frees the query's resources
 * when closed.
 */
public class DataSet implements Iterator<Row>, AutoCloseable {

    private final Iterator<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        DynamicObject row = rows.next();
        return new Row() {
            @Override
            public Object get(String field) {
                return row.get(field);
            }

            @Override
            public Long getLong(String field) {
                return Values.toLong(row.get(field));
            }

            @Override
            public String getString(String field) {
                return Values.text(row.get(field));
            }
        };
    }

    @Override
    public void close() {
    }
}
