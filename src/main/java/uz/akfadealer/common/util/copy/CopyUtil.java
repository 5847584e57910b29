package uz.akfadealer.common.util.copy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyManager;

/**
 * PostgreSQL COPY between a table and a file, in the default text format (tab-separated, \N for
 * null, no header). The connection may be a pooled or Hibernate wrapper around a pgjdbc one.
 */
public class CopyUtil {

    /**
     * Runs {@code COPY <table> FROM STDIN} with the file content and returns the number of rows.
     * The table may carry a column list, e.g. {@code tmp_x(a, b)}.
     */
    public static long copyFromFile(Connection connection, String filePath, String table) throws SQLException, IOException {
        try (InputStream in = new FileInputStream(filePath)) {
            // A single COPY statement, so one bad row fails the whole file and no rows are copied.
            return copyManager(connection).copyIn("COPY " + table + " FROM STDIN", in);
        }
    }

    /**
     * Runs {@code COPY <tableOrQuery> TO STDOUT} into the file and returns the number of rows. A
     * query must be in parentheses, e.g. {@code (SELECT a FROM t)}.
     */
    public static long copyToFile(Connection connection, String filePath, String tableOrQuery) throws SQLException, IOException {
        // The file is opened before COPY runs, so it is created or emptied even when the COPY
        // fails.
        try (OutputStream out = new FileOutputStream(filePath)) {
            return copyManager(connection).copyOut("COPY " + tableOrQuery + " TO STDOUT", out);
        }
    }

    private static CopyManager copyManager(Connection connection) throws SQLException {
        // unwrap reaches the pgjdbc connection through the wrappers; a connection that wraps none
        // throws SQLException.
        return connection.unwrap(PGConnection.class).getCopyAPI();
    }
}
