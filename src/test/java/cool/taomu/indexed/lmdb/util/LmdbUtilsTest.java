/*
 * Checks LmdbUtils against a fresh temporary folder in each test: serializable values stored in a
 * named database, the map size taken from the second constructor argument, and null answers for
 * absent keys.
 */
package cool.taomu.indexed.lmdb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LmdbUtilsTest {
    @Test
    public void anySerializableIsPutFetchedAndRemoved(@TempDir final Path dir) throws Exception {
        try (final LmdbUtils lmdb = new LmdbUtils(dir.toString(), 16, 1, 126)) {
            lmdb.setDbName("numbers");
            final ArrayList<Integer> value = new ArrayList<Integer>(Arrays.asList(1, 2, 3));
            lmdb.put("list", value);
            // get returns an equal ArrayList, compared here with equals and not identity.
            assertEquals(value, lmdb.get("list"));
            lmdb.remove("list");
            assertNull(lmdb.get("list"));
        }
    }

    @Test
    public void maxSizeAbove2048MegabytesMapsThatManyMegabytes(@TempDir final Path dir) throws Exception {
        try (final LmdbUtils lmdb = new LmdbUtils(dir.toString(), 4096, 1, 126)) {
            // 4096 MB is 4096 × 1024 × 1024 = 4294967296 bytes, which exceeds int range, hence the
            // long arithmetic.
            assertEquals(4096L * 1024 * 1024, lmdb.getEnv().info().mapSize);
        }
    }

    @Test
    public void getOnADatabaseNeverWrittenAnswersNull(@TempDir final Path dir) throws Exception {
        try (final LmdbUtils lmdb = new LmdbUtils(dir.toString(), 16, 1, 126)) {
            lmdb.setDbName("fresh");
            // A database that is named but never written answers null instead of failing.
            assertNull(lmdb.get("x"));
        }
    }
}
