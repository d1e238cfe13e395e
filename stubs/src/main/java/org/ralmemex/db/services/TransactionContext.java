package org.ralmemex.db.services;

import org.ralmemex.db.object.spi.DataTable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stand-in for the maker's framework: what a transaction's lambda gets, over JDBC. Table and column
 * names come from the code; values always go as parameters.
 */
public class TransactionContext {

    private final JdbcTemplate jdbcTemplate;

    TransactionContext(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The row with this ID, or an empty table.
     */
    public DataTable select(String table, Object id) {
        return DataTable.load(jdbcTemplate, table, null, "ID=?", id);
    }

    /**
     * The rows that match the filter; a null column list reads every column.
     */
    public DataTable select(String table, String columns, String filter, Object... args) {
        return DataTable.load(jdbcTemplate, table, columns, filter, args);
    }

    public DataTable create(String table) {
        return new DataTable(table);
    }

    public <T> T querySingleValue(Class<T> type, String sql, Object... args) {
        return jdbcTemplate.queryForObject(sql, type, args);
    }

    public void save(DataTable dataTable) {
        dataTable.save(jdbcTemplate);
    }

    public int delete(String table, String filter, Object... args) {
        return jdbcTemplate.update("delete from " + table + " where " + filter, args);
    }
}
