// Stand-in for the host platform's class: a closable, iterable set of rows a query hands back.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;
    /** The set's field names, which it keeps with no rows too. */
    private final List<String> fields;

    public DataSet(List<Row> rows, List<String> fields) {
        this.rows = new ArrayList<>(rows);
        this.fields = new ArrayList<>(fields);
    }

    /**
     * Runs the SQL in an in-memory H2 database where this set's rows are the table the SQL names after
     * "from", a column a field (a field with no value, as in a set with no rows, is a decimal column); the
     * result's fields are named by its column labels, in lower case.
     */
    public DataSet executeSql(String sql) {
        Matcher from = Pattern.compile("(?i)\\bfrom\\s+(\\w+)").matcher(sql);
        if (!from.find()) {
            throw new IllegalArgumentException("no table in " + sql);
        }
        Map<String, String> types = new LinkedHashMap<>();
        for (String field : this.fields) {
            types.put(field.toUpperCase(), "NULL");
        }
        for (Row row : rows) {
            row.toMap().forEach((field, value) -> types.merge(field.toUpperCase(), sqlType(value), DataSet::commonType));
        }
        List<String> fields = new ArrayList<>(types.keySet());
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            StringBuilder create = new StringBuilder("create table " + from.group(1) + " (");
            for (String field : fields) {
                create.append(create.charAt(create.length() - 1) == '(' ? "" : ", ").append('"').append(field).append("\" ").append("NULL".equals(types.get(field)) ? "DECIMAL(38,10)" : types.get(field));
            }
            try (Statement statement = connection.createStatement()) {
                statement.execute(create.append(fields.isEmpty() ? "\"ID\" BIGINT)" : ")").toString());
            }
            if (!fields.isEmpty()) {
                String insert = "insert into " + from.group(1) + " values (" + String.join(", ", Collections.nCopies(fields.size(), "?")) + ")";
                try (PreparedStatement statement = connection.prepareStatement(insert)) {
                    for (Row row : rows) {
                        for (int i = 0; i < fields.size(); i++) {
                            Object value = row.get(fields.get(i));
                            statement.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
                        }
                        statement.executeUpdate();
                    }
                }
            }
            List<Row> result = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            try (Statement statement = connection.createStatement(); ResultSet found = statement.executeQuery(sql)) {
                ResultSetMetaData meta = found.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    labels.add(meta.getColumnLabel(i).toLowerCase());
                }
                while (found.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnLabel(i).toLowerCase(), found.getObject(i));
                    }
                    result.add(new Row(values));
                }
            }
            return new DataSet(result, labels);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** A column's type from two of its values': the same, numbers as decimals, anything else as text. */
    private static String commonType(String a, String b) {
        if (a.equals(b) || "NULL".equals(b)) {
            return a;
        }
        if ("NULL".equals(a)) {
            return b;
        }
        return a.startsWith("DECIMAL") && "BIGINT".equals(b) || "BIGINT".equals(a) && b.startsWith("DECIMAL") ? "DECIMAL(38,10)" : "VARCHAR";
    }

    /** The column type a value needs; "NULL" when a null tells nothing. */
    private static String sqlType(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return "BIGINT";
        }
        if (value instanceof Number) {
            return "DECIMAL(38,10)";
        }
        if (value instanceof Date) {
            return "TIMESTAMP";
        }
        return value instanceof Boolean ? "BOOLEAN" : "VARCHAR";
    }

    /** This set's rows, then the other's, its fields by position under this set's names. */
    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows);
        for (Row row : other.rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                values.put(fields.get(i), row.get(other.fields.get(i)));
            }
            all.add(new Row(values));
        }
        return new DataSet(all, fields);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
