/*
 * Stores Java-serializable values in one named LMDB database under a directory, opening the
 * environment once at construction and a database handle on each call. Both keys and values pass
 * through Java serialization: bb turns a key into its serialized bytes, and put writes the value
 * as the serialized String of its Base64 text. get reverses those three steps in the opposite
 * order. Each put, get and remove opens the database named by dbName, runs a single transaction
 * through a cursor, then closes the handle, so dbName must be set before any of them. close
 * releases the environment.
 */
package cool.taomu.indexed.lmdb.util;

import cool.taomu.crypto.Base64;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.lmdbjava.ByteBufferProxy;
import org.lmdbjava.Cursor;
import org.lmdbjava.Dbi;
import org.lmdbjava.DbiFlags;
import org.lmdbjava.Env;
import org.lmdbjava.EnvFlags;
import org.lmdbjava.GetOp;
import org.lmdbjava.PutFlags;
import org.lmdbjava.Txn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Accessors
public class LmdbUtils implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(LmdbUtils.class);
    private String path = "./";
    /**
     * Counted in megabytes: init multiplies it by 1024 twice, so the default map size is 1048576
     * MB, which is 2^40 bytes.
     */
    private int maxSize = 1048576;
    /**
     * LMDB caps how many named databases the environment can open at once; with 1, only one dbName
     * can be used per environment.
     */
    private int maxDbs = 1;
    private int maxReaders = 126;
    private String dbName;
    private Env<ByteBuffer> env;

    public LmdbUtils() {
        this.init();
    }

    public LmdbUtils(final String path, final int maxSize, final int maxDbs, final int maxReaders) {
        this.path = path;
        this.maxSize = maxSize;
        this.maxDbs = maxDbs;
        this.maxReaders = maxReaders;
        this.init();
    }

    /**
     * Returns the opened environment and stores it in env, or returns null and leaves env as it
     * was when path is blank or the directory can't be created.
     */
    public Env<ByteBuffer> init() {
        Env<ByteBuffer> result = null;
        boolean hasPath = StringUtils.isNotBlank(this.path);
        if (hasPath) {
            final File lmdbPath = new File(this.path);
            boolean exists = lmdbPath.exists();
            boolean success = exists;
            if (!exists) {
                success = lmdbPath.mkdirs();
            }
            if (success) {
                // The cast to long comes before the multiplications; in int, 1048576 * 1024
                // already overflows.
                result = this.env = Env.<ByteBuffer>create(ByteBufferProxy.PROXY_OPTIMAL).setMapSize(((long) this.maxSize) * 1024 * 1024).setMaxDbs(this.maxDbs).setMaxReaders(this.maxReaders).open(lmdbPath, new EnvFlags[0]);
            }
        }
        return result;
    }

    public void put(final String key, final Serializable value) {
        try {
            // MDB_CREATE makes the first put (or get) create the database; remove opens without it,
            // so the database must already exist for remove.
            final Dbi<ByteBuffer> db = this.env.openDbi(this.dbName, DbiFlags.MDB_CREATE);
            try {
                // The write transaction is committed only after the cursor closes, and an
                // exception before commit leaves the database unchanged.
                try (final Txn<ByteBuffer> txn = this.env.txnWrite()) {
                    try (final Cursor<ByteBuffer> c = db.openCursor(txn)) {
                        // values are stored as the Base64 text of the serialized object
                        final byte[] serialized = SerializationUtils.serialize(value);
                        final Base64 base64 = new Base64(serialized);
                        final byte[] encoded = base64.encode();
                        final String serStr = new String(encoded, "UTF-8");
                        c.put(this.bb(key), this.bb(serStr), new PutFlags[0]);
                    }
                    txn.commit();
                }
            } finally {
                db.close();
            }
        } catch (Throwable e) {
            // Checked exceptions, such as the one declared for the UTF-8 conversion, are rethrown
            // unwrapped, so callers see the original exception.
            throw Exceptions.sneakyThrow(e);
        }
    }

    public void remove(final String key) {
        final Dbi<ByteBuffer> db = this.env.openDbi(this.dbName, new DbiFlags[0]);
        try {
            try (final Txn<ByteBuffer> txn = this.env.txnWrite()) {
                try (final Cursor<ByteBuffer> c = db.openCursor(txn)) {
                    // The put places the cursor on the key so that delete removes that entry; the
                    // empty value is only there for that positioning.
                    c.put(this.bb(key), this.bb(""), new PutFlags[0]);
                    c.delete(new PutFlags[0]);
                }
                txn.commit();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public Serializable get(final String key) {
        final Dbi<ByteBuffer> db = this.env.openDbi(this.dbName, DbiFlags.MDB_CREATE);
        Serializable ser = null;
        try {
            try (final Txn<ByteBuffer> txn = this.env.txnRead()) {
                ByteBuffer buffer = null;
                try (final Cursor<ByteBuffer> c = db.openCursor(txn)) {
                    // MDB_SET_KEY matches the serialized key bytes exactly, so a key must be the
                    // same String that put received.
                    final boolean found = c.get(this.bb(key), GetOp.MDB_SET_KEY);
                    if (found) {
                        buffer = c.val();
                    }
                }
                if (buffer != null) {
                    final int length = (buffer.limit() + buffer.position());
                    final byte[] bytes = new byte[length];
                    buffer.get(bytes);
                    // The stored bytes deserialize to the Base64 text, which is decoded and
                    // deserialized once more to give the original value.
                    final String serStr = SerializationUtils.deserialize(bytes);
                    final byte[] strBytes = serStr.getBytes();
                    final Base64 base64 = new Base64(strBytes);
                    final byte[] base64Byte = base64.decode();
                    ser = SerializationUtils.deserialize(base64Byte);
                }
            }
        } finally {
            db.close();
        }
        return ser;
    }

    /**
     * Allocates a direct buffer to the serialized length; flip sets the limit to that length and
     * the position to 0 so LMDB reads the whole key or value.
     */
    public ByteBuffer bb(final Serializable value) {
        final byte[] ser = SerializationUtils.serialize(value);
        final ByteBuffer bb = ByteBuffer.allocateDirect(ser.length);
        bb.put(ser);
        bb.flip();
        return bb;
    }

    @Override
    public void close() throws Exception {
        // env stays null when init could not open it, and then there is nothing to release.
        if ((this.env != null)) {
            this.env.close();
        }
    }

    @Pure
    public String getPath() {
        return this.path;
    }

    /**
     * Changing path, sizes or reader limits after construction has no effect until init is called
     * again.
     */
    public void setPath(final String path) {
        this.path = path;
    }

    @Pure
    public int getMaxSize() {
        return this.maxSize;
    }

    public void setMaxSize(final int maxSize) {
        this.maxSize = maxSize;
    }

    @Pure
    public int getMaxDbs() {
        return this.maxDbs;
    }

    public void setMaxDbs(final int maxDbs) {
        this.maxDbs = maxDbs;
    }

    @Pure
    public int getMaxReaders() {
        return this.maxReaders;
    }

    public void setMaxReaders(final int maxReaders) {
        this.maxReaders = maxReaders;
    }

    @Pure
    public String getDbName() {
        return this.dbName;
    }

    public void setDbName(final String dbName) {
        this.dbName = dbName;
    }

    @Pure
    public Env<ByteBuffer> getEnv() {
        return this.env;
    }

    /**
     * Replaces the environment that put, get, remove and close all use; the previous one is not
     * closed here.
     */
    public void setEnv(final Env<ByteBuffer> env) {
        this.env = env;
    }
}
