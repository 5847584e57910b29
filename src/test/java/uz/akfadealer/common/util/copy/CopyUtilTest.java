/*
 * Round-trips two rows through a temporary PostgreSQL table with CopyUtil. copyFromFile loads a
 * text-format file into the named columns, and copyToFile writes a query's result back out. The
 * output must equal the input byte for byte.
 */
package uz.akfadealer.common.util.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyUtilTest {

    @Test
    void rowsRoundTripThroughATableInCopyTextFormat(@TempDir File dir) throws Exception {
        // text format: tab-separated columns, \N for null, no header
        String rows = "1\tАкфа\t2024-05-01 10:15:30\n2\t\\N\t\\N\n";
        File in = new File(dir, "in.txt");
        File out = new File(dir, "out.txt");
        Files.writeString(in.toPath(), rows, StandardCharsets.UTF_8);

        // Needs a running local PostgreSQL server holding the test database; without one,
        // getConnection throws and the test errors.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/dealer_desktop", "dealer", "dealer");
             Statement st = c.createStatement()) {
            // A temporary table is dropped when this connection closes, so the test leaves nothing
            // behind.
            st.execute("CREATE TEMP TABLE tmp_copy_test (sid bigint, name varchar(50), created timestamp)");

            // Both copy methods return the number of rows copied, here 2.
            assertEquals(2, CopyUtil.copyFromFile(c, in.getPath(), "tmp_copy_test(sid, name, created)"));
            try (ResultSet rs = st.executeQuery("SELECT name FROM tmp_copy_test WHERE sid = 1")) {
                rs.next();
                // The Cyrillic name comes back intact, which shows the file was read as UTF-8.
                assertEquals("Акфа", rs.getString(1));
            }

            // ORDER BY sid keeps the output in the input order, which the exact comparison below
            // needs.
            assertEquals(2, CopyUtil.copyToFile(c, out.getPath(), "(SELECT sid, name, created FROM tmp_copy_test ORDER BY sid)"));
            assertEquals(rows, Files.readString(out.toPath(), StandardCharsets.UTF_8));
        }
    }
}
