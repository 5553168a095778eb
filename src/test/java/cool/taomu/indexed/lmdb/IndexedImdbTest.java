/*
 * Tests IndexedImdb in two ways: by launching its main in a separate JVM, and through one shared
 * instance. Each shared-instance test opens its own store name, so documents written by one test
 * never answer another's lookups.
 */
package cool.taomu.indexed.lmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IndexedImdbTest {
    // IndexedImdb always opens the working folder, and LMDB forbids opening one environment twice
    // in a process, so every test here shares this instance.
    private static final IndexedImdb STORE = new IndexedImdb();

    @Test
    public void startPrintsTheDocumentItStoredOnEveryStart(@TempDir final Path dir) throws Exception {
        // Runs the program twice in the same temporary working folder, so the second start must
        // print the document even though the first run already stored it.
        for (int start = 0; start < 2; start++) {
            // The child JVM reuses this JVM's class path and opens the java.nio internals to
            // unnamed-module code.
            final Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
                    "-cp", System.getProperty("java.class.path"), IndexedImdb.class.getName())
                    .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Stdout is read fully before waitFor so the child cannot block on a full pipe, and
            // stderr is discarded for the same reason.
            final String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, process.waitFor());
            assertEquals("{\"id\":\"aa\",\"name\":\"bb\"}", printed.trim());
        }
    }

    @Test
    public void documentsAreFetchedByTheirKeyAndAnUnknownKeyAnswersNull() {
        STORE.open("people");
        STORE.createKeyPath("id");
        STORE.put("{\"id\":\"p1\",\"name\":\"ann\"}");
        STORE.put("{\"id\":\"p2\",\"name\":\"bob\"}");
        assertEquals("{\"id\":\"p1\",\"name\":\"ann\"}", STORE.get("p1"));
        assertEquals("{\"id\":\"p2\",\"name\":\"bob\"}", STORE.get("p2"));
        assertNull(STORE.get("never-put"));
    }

    @Test
    public void eachVersionOfAStoreKeepsItsOwnDocuments() {
        STORE.open("shop", "1");
        STORE.createKeyPath("id");
        STORE.put("{\"id\":\"s\",\"v\":\"one\"}");
        // Opening version 2 switches to a separate store, so putting key s here leaves version 1's
        // document untouched.
        STORE.open("shop", "2");
        STORE.createKeyPath("id");
        STORE.put("{\"id\":\"s\",\"v\":\"two\"}");
        assertEquals("{\"id\":\"s\",\"v\":\"two\"}", STORE.get("s"));
        STORE.open("shop", "1");
        assertEquals("{\"id\":\"s\",\"v\":\"one\"}", STORE.get("s"));
    }

    @Test
    public void anIndexEntryAnswersTheDocumentsKey() {
        STORE.open("users");
        STORE.createKeyPath("id");
        STORE.createIndex("name", true);
        STORE.put("{\"id\":\"u1\",\"name\":\"ann\"}");
        // Putting the identical document again does not trip the unique index, because the value
        // already belongs to the same key u1.
        STORE.put("{\"id\":\"u1\",\"name\":\"ann\"}");
        // An index entry is fetched with "field:value" through the same get as documents, and its
        // value is the document's key.
        assertEquals("u1", STORE.get("name:ann"));
    }

    @Test
    public void aUniqueIndexRefusesASecondDocumentWithItsValueAndAPlainOneDoesNot() {
        STORE.open("members");
        STORE.createKeyPath("id");
        STORE.createIndex("name", true);
        STORE.put("{\"id\":\"m1\",\"name\":\"ann\"}");
        // The rejected document is not stored at all, and the index still points at m1.
        assertThrows(IllegalStateException.class, () -> STORE.put("{\"id\":\"m2\",\"name\":\"ann\"}"));
        assertNull(STORE.get("m2"));
        assertEquals("m1", STORE.get("name:ann"));
        STORE.open("tags");
        STORE.createKeyPath("id");
        STORE.createIndex("name", false);
        STORE.put("{\"id\":\"t1\",\"name\":\"ann\"}");
        STORE.put("{\"id\":\"t2\",\"name\":\"ann\"}");
        // A plain index keeps whichever document was put last, so t2 replaces t1 as the answer for
        // "name:ann".
        assertEquals("t2", STORE.get("name:ann"));
    }
}
