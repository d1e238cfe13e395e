/*
 * Loaded rows become maps keyed by the upper-cased column label, walked by a cursor that starts
 * before the first row and stops one past the last. Getters and setters act on the current row,
 * which must exist. Insert appends a row holding only an ID and moves onto it. Save writes
 * inserted rows whole and other rows' changed columns, turning Instant into UTC OffsetDateTime,
 * then resets each row's flags.
 */
package org.ralmemex.db.object.spi;

import java.sql.ResultSetMetaData;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.ralmemex.db.type.descriptor.java.InstantJavaType;
import org.ralmemex.db.type.descriptor.java.StringJavaType;
import org.ralmemex.utils.auxiliary.UuidUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stand-in for the maker's framework: the rows of one table with a cursor. Saving inserts the new
 * rows and updates the changed columns of the others, by their ID.
 */
public class DataTable {

    private final String table;
    private final List<Row> rows = new ArrayList<>();
    private int index = -1;

    public DataTable(String table) {
        this.table = table;
    }

    public static DataTable load(JdbcTemplate jdbcTemplate, String table, String columns, String filter, Object... args) {
        DataTable dataTable = new DataTable(table);
        String sql = "select " + (columns == null ? "*" : columns) + " from " + table + " where " + filter;
        jdbcTemplate.query(sql, resultSet -> {
            ResultSetMetaData metaData = resultSet.getMetaData();
            Row row = new Row();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                row.values.put(metaData.getColumnLabel(i).toUpperCase(), resultSet.getObject(i));
            }
            dataTable.rows.add(row);
        }, args);
        return dataTable;
    }

    public boolean first() {
        index = 0;
        return index < rows.size();
    }

    public boolean next() {
        if (index < rows.size()) {
            index++;
        }
        return index < rows.size();
    }

    public void beforeFirst() {
        index = -1;
    }

    public Object getId() {
        return current().values.get("ID");
    }

    public String getString(String column) {
        return StringJavaType.INSTANCE.wrap(null, current().values.get(column));
    }

    public Instant getInstant(String column) {
        return InstantJavaType.INSTANCE.wrap(null, current().values.get(column));
    }

    public void insert() {
        insert(UuidUtils.getUuid());
    }

    public void insert(Object id) {
        Row row = new Row();
        row.inserted = true;
        row.values.put("ID", id);
        rows.add(row);
        index = rows.size() - 1;
    }

    public void setString(String column, String value) {
        setObject(column, value);
    }

    public void setInstant(String column, Instant value) {
        setObject(column, value);
    }

    public void setObject(String column, Object value) {
        current().values.put(column, value);
        current().changed.add(column);
    }

    public void save(JdbcTemplate jdbcTemplate) {
        for (Row row : rows) {
            Set<String> columns = row.inserted ? row.values.keySet() : row.changed;
            if (columns.isEmpty()) {
                continue;
            }
            List<Object> args = new ArrayList<>();
            columns.forEach(column -> args.add(toJdbc(row.values.get(column))));
            if (row.inserted) {
                jdbcTemplate.update("insert into " + table + " (" + String.join(",", columns) + ") values ("
                        + columns.stream().map(column -> "?").collect(Collectors.joining(",")) + ")", args.toArray());
            } else {
                args.add(row.values.get("ID"));
                jdbcTemplate.update("update " + table + " set " + columns.stream().map(column -> column + "=?")
                        .collect(Collectors.joining(",")) + " where ID=?", args.toArray());
            }
            row.inserted = false;
            row.changed.clear();
        }
    }

    private Row current() {
        if (index < 0 || index >= rows.size()) {
            throw new IllegalStateException("No current row in " + table);
        }
        return rows.get(index);
    }

    private static Object toJdbc(Object value) {
        return value instanceof Instant instant ? OffsetDateTime.ofInstant(instant, ZoneOffset.UTC) : value;
    }

    private static final class Row {
        private final Map<String, Object> values = new LinkedHashMap<>();
        private final Set<String> changed = new LinkedHashSet<>();
        private boolean inserted;
    }
}
