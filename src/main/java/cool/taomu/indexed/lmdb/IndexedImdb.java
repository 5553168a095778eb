package cool.taomu.indexed.lmdb;

import cool.taomu.indexed.impl.Indexed;
import cool.taomu.indexed.lmdb.util.LmdbUtils;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

/**
 * @title LMDB 存储
 */
public class IndexedImdb extends Indexed {
    private LmdbUtils lmdb = new LmdbUtils();
    private ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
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
        this.map.put(this.name, id);
    }

    public void createIndex(String fieldName, boolean unique) {
        throw new UnsupportedOperationException("TODO: auto-generated method stub");
    }

    public Object get(String key) {
        return this.lmdb.get(key);
    }

    public void put(String result) {
        // Without a createKeyPath call for this name, keyField is null.
        String keyField = this.map.get(this.name);
        Object keyPath = this.getKeyPath(keyField, result);
        // The cast throws ClassCastException unless getKeyPath returns a String.
        this.lmdb.put((String) keyPath, result);
    }

    public static void main(final String[] args) {
        IndexedImdb im = new IndexedImdb();
        im.open("aa");
        im.createKeyPath("id");
        im.put("{\"id\":\"aa\",\"name\":\"bb\"}");
        InputOutput.<Object>println(im.get("aa"));
    }
}
