/* Stand-in for the hosting platform: the one in-memory H2 database that holds every table. */
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class H2 {
    private static Connection connection;

    private H2() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection("jdbc:h2:mem:nocode;DB_CLOSE_DELAY=-1;MODE=MSSQLServer", "sa", "");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
