package cool.taomu.indexed.lmdb;

import cool.taomu.indexed.impl.Indexed;
import cool.taomu.indexed.lmdb.util.LmdbUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

/**
 * @title LMDB 存储
 */
public class IndexedImdb extends Indexed implements AutoCloseable {
    private LmdbUtils lmdb = new LmdbUtils();
    private ConcurrentHashMap<String, String> keyFields = new ConcurrentHashMap<String, String>();
    // Per database name, each index's field name and its unique flag.
    private ConcurrentHashMap<String, Map<String, Boolean>> indexes = new ConcurrentHashMap<String, Map<String, Boolean>>();
    private String name;

    public void open(String name) {
        lmdb.setDbName(name);
        this.name = lmdb.getDbName();
    }

    public void open(String name, String version) {
        // The database name is name and version joined by "@", so open("aa", "1") selects "aa@1"
        // and each version is kept in its own database.
        this.lmdb.setDbName(IterableExtensions.<String>join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList(name, version)), "@"));
        this.name = this.lmdb.getDbName();
    }

    public void createKeyPath(String id) {
        // The key field is stored under the current database name, so this must run after open and
        // before put for that name.
        this.keyFields.put(this.name, id);
    }

    public void createIndex(String fieldName, boolean unique) {
        // Like the key field, the index is stored under the current database name.
        this.indexes.computeIfAbsent(this.name, (String n) -> new ConcurrentHashMap<String, Boolean>()).put(fieldName, unique);
    }

    public Object get(String key) {
        return this.lmdb.get(key);
    }

    public void put(String json) {
        // Without a createKeyPath call for this name, keyField is null.
        String keyField = this.keyFields.get(this.name);
        Object key = this.getKeyPath(keyField, json);
        // Each index keeps an entry "field:value" holding the document's key; all are checked
        // before anything is written, so a refused document leaves no trace.
        final Map<String, String> entries = new LinkedHashMap<String, String>();
        for (final Map.Entry<String, Boolean> index : this.indexes.getOrDefault(this.name, Collections.<String, Boolean>emptyMap()).entrySet()) {
            final String value = String.valueOf(this.getKeyPath(index.getKey(), json));
            final String entry = index.getKey() + ":" + value;
            final Object holder = index.getValue() ? this.lmdb.get(entry) : null;
            if (holder != null && !holder.equals(key)) {
                throw new IllegalStateException("unique index " + index.getKey() + " already holds the value " + value);
            }
            entries.put(entry, (String) key);
        }
        // The cast throws ClassCastException unless getKeyPath returns a String.
        this.lmdb.put((String) key, json);
        entries.forEach(this.lmdb::put);
    }

    @Override
    public void close() throws Exception {
        // Releases the LMDB environment that the lmdb field opened.
        this.lmdb.close();
    }

    public static void main(final String[] args) {
        IndexedImdb im = new IndexedImdb();
        im.open("aa");
        im.createKeyPath("id");
        im.put("{\"id\":\"aa\",\"name\":\"bb\"}");
        InputOutput.<Object>println(im.get("aa"));
    }
}
