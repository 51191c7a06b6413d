/* Stand-in internals: an embedded H2 database per db key for raw SQL; each table t_<entity> named in the SQL is first rebuilt from the store's rows. */
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public final class SqlDb {
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|join|update|into)\\s+(t_\\w+)");
    private static final Pattern COLUMN = Pattern.compile("(?i)\\bf\\w+");

    private SqlDb() {
    }

    /** Runs a query with "?" parameters on jdbc:h2:mem:<dbKey>; rows keyed by lower-case column label. */
    public static synchronized List<Map<String, Object>> query(String dbKey, String sql, Object[] params)
            throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + dbKey + ";DB_CLOSE_DELAY=-1")) {
            Matcher m = TABLE.matcher(sql);
            while (m.find()) {
                mirror(c, m.group(1).toLowerCase(), sql);
            }
            List<Map<String, Object>> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        out.add(row);
                    }
                }
            }
            return out;
        }
    }

    /**
     * Table t_x from the rows of entity x: id -> fid, p -> fp, references (and whole numbers) also -> fpid.
     * An entity without rows gives an empty table of the f-columns the SQL names, as a real empty table.
     */
    private static void mirror(Connection c, String table, String sql) throws SQLException {
        Map<String, Boolean> numeric = new LinkedHashMap<>();
        List<Map<String, Object>> data = new ArrayList<>();
        synchronized (DataStore.class) {
            for (DynamicObject row : DataStore.rows(table.substring(2))) {
                Map<String, Object> cols = new LinkedHashMap<>();
                for (String p : row.propertyNames()) {
                    Object v = row.get(p);
                    if (!p.matches("\\w+") || v instanceof Collection) {
                        continue;
                    }
                    if ("id".equals(p)) {
                        put(cols, numeric, "fid", row.getPkValue());
                    } else if (v instanceof DynamicObject || v instanceof Map) {
                        put(cols, numeric, "f" + p + "id", DataStore.toLong(row.get(p + ".id")));
                    } else {
                        put(cols, numeric, "f" + p, v);
                        if (v instanceof Long || v instanceof Integer) {
                            put(cols, numeric, "f" + p + "id", v);
                        }
                    }
                }
                data.add(cols);
            }
        }
        try (Statement st = c.createStatement()) {
            st.execute("drop table if exists " + table);
            Matcher named = COLUMN.matcher(sql);
            while (data.isEmpty() && named.find()) {
                if (!"from".equalsIgnoreCase(named.group())) {
                    numeric.put(named.group().toLowerCase(), true);
                }
            }
            if (numeric.isEmpty()) {
                return;
            }
            StringBuilder ddl = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (Map.Entry<String, Boolean> col : numeric.entrySet()) {
                ddl.append(ddl.length() == 0 ? "" : ", ").append(col.getKey()).append(col.getValue() ? " bigint" : " varchar");
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
            st.execute("create table " + table + " (" + ddl + ")");
            String cols = String.join(", ", numeric.keySet());
            try (PreparedStatement ins = c.prepareStatement("insert into " + table + " (" + cols + ") values (" + marks + ")")) {
                for (Map<String, Object> row : data) {
                    int i = 1;
                    for (Map.Entry<String, Boolean> col : numeric.entrySet()) {
                        Object v = row.get(col.getKey());
                        ins.setObject(i++, v == null || col.getValue() ? v : DataStore.text(v));
                    }
                    ins.executeUpdate();
                }
            }
        }
    }

    private static void put(Map<String, Object> cols, Map<String, Boolean> numeric, String col, Object v) {
        boolean whole = v == null || v instanceof Long || v instanceof Integer;
        Boolean was = numeric.get(col);
        numeric.put(col, (was == null || was) && whole);
        cols.put(col, v);
    }
}
