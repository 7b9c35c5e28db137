/*
 * Stand-in for the platform: runs the given SQL, unchanged and with its parameters, on the
 * embedded H2 database that host.Sql fills from the store.
 */
package kd.bos.db;

import host.Sql;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Sql.query(sql, params, handler);
    }
}
