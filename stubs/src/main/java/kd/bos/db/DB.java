/* Stand-in for the hosting platform: plain SQL on the one H2 database that also holds the entities' tables. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.orm.impl.H2;

/**
 * Each route argument in this stub is ignored, and every statement runs on the one H2 connection,
 * unlike the platform, where the route picks the database a statement runs on.
 */
public final class DB {
    private DB() {
    }

    /**
     * Runs the text's statements one by one (a ";" outside quotes ends one). A T-SQL
     * "IF NOT EXISTS (query) statement" runs its statement only when the query finds no row; a date
     * written {ts'...'} is read as {ts '...'}.
     */
    public static boolean execute(DBRoute route, String sql) {
        for (String statement : statements(sql.replaceAll("\\{(ts|d|t)'", "{$1 '"))) {
            java.util.regex.Matcher m = IF_NOT_EXISTS.matcher(statement);
            if (!m.matches()) {
                update(route, statement, new Object[0]);
            } else if (!query(route, m.group(1), rs -> rs.next())) {
                update(route, m.group(2), new Object[0]);
            }
        }
        return true;
    }

    private static final java.util.regex.Pattern IF_NOT_EXISTS =
            java.util.regex.Pattern.compile("(?is)\\s*IF\\s+NOT\\s+EXISTS\\s*\\((.*?)\\)\\s*((?:INSERT|UPDATE|DELETE)\\s.*)");

    private static List<String> statements(String sql) {
        List<String> statements = new java.util.ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                statements.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        statements.add(current.toString());
        statements.removeIf(t -> t.trim().isEmpty());
        return statements;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        synchronized (H2.class) {
            try (PreparedStatement ps = prepare(sql, params)) {
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (H2.class) {
            try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = H2.connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            ps.setObject(i + 1, value);
        }
        return ps;
    }

    /** A new id, unique across the process. */
    public static long genGlobalLongId() {
        return kd.bos.id.ID.genLongId();
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }
}
