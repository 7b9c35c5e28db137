/*
 * Host stand-in: the SQL database, an embedded H2 (MSSQLServer mode, for TOP). Before each query
 * the records of every entity whose metadata names a table are copied into it: column f + field
 * key, key fid, and multi-language fields into <table>_l (fid, flocaleid, f<key>).
 */
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;

public final class Sql {

    private static final String URL = "jdbc:h2:mem:host;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    private Sql() {
    }

    public static synchronized <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = DriverManager.getConnection(URL)) {
            // Unlike a real database, which keeps its tables between queries, each call here
            // drops, recreates and refills every table that the metadata names from the in-memory
            // store. A query therefore sees the store as it is at that moment, and nothing in
            // these tables outlasts the call.
            for (Map.Entry<String, String> table : Meta.tables().entrySet()) {
                copy(connection, Meta.type(table.getKey()), table.getValue());
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    return handler.handle(resultSet);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    private static void copy(Connection connection, MainEntityType type, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        StringBuilder create = new StringBuilder("CREATE TABLE " + table + " (fid BIGINT PRIMARY KEY");
        StringBuilder createText = new StringBuilder("CREATE TABLE " + table + "_l (fid BIGINT, flocaleid VARCHAR(20)");
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || property instanceof EntryProp) {
                continue;
            }
            if (property instanceof MuliLangTextProp) {
                texts.add(name);
                createText.append(", f").append(name).append(" VARCHAR(4000)");
            } else {
                columns.add(name);
                create.append(", f").append(name).append(' ').append(sqlType(property));
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS " + table);
            statement.execute("DROP TABLE IF EXISTS " + table + "_l");
            statement.execute(create.append(')').toString());
            statement.execute(createText.append(')').toString());
        }
        String insert = "INSERT INTO " + table + " VALUES (?" + ", ?".repeat(columns.size()) + ")";
        String insertText = "INSERT INTO " + table + "_l VALUES (?, ?" + ", ?".repeat(texts.size()) + ")";
        try (PreparedStatement rows = connection.prepareStatement(insert);
             PreparedStatement textRows = connection.prepareStatement(insertText)) {
            for (DynamicObject record : Store.all(type.getName())) {
                rows.setObject(1, Values.toLong(record.getPkValue()));
                for (int i = 0; i < columns.size(); i++) {
                    Object value = Values.plain(record.get(columns.get(i)));
                    rows.setObject(i + 2, value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value);
                }
                rows.executeUpdate();
                for (String locale : locales(record, texts)) {
                    textRows.setObject(1, Values.toLong(record.getPkValue()));
                    textRows.setString(2, locale);
                    for (int i = 0; i < texts.size(); i++) {
                        LocaleString text = (LocaleString) record.get(texts.get(i));
                        textRows.setString(i + 3, text == null ? null : text.getItem(locale));
                    }
                    textRows.executeUpdate();
                }
            }
        }
    }

    private static List<String> locales(DynamicObject record, List<String> texts) {
        List<String> locales = new ArrayList<>();
        for (String field : texts) {
            LocaleString text = (LocaleString) record.get(field);
            if (text != null) {
                text.keySet().stream().filter(l -> !locales.contains(l)).forEach(locales::add);
            }
        }
        return locales;
    }

    private static String sqlType(IDataEntityProperty property) {
        if (property instanceof DecimalProp) {
            return "DECIMAL(38, 10)";
        }
        if (property instanceof DateProp) {
            return "TIMESTAMP";
        }
        if (property instanceof IntegerProp) {
            return "INT";
        }
        if (property instanceof LongProp || property instanceof BasedataProp) {
            return "BIGINT";
        }
        return property instanceof BooleanProp ? "CHAR(1)" : "VARCHAR(4000)";
    }
}
