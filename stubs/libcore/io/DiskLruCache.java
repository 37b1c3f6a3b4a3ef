// Stand-in for libcore.io.DiskLruCache (the AOSP-package copy the app imports): hands every call on
// to com.jakewharton:disklrucache 2.0.2, the same cache under another package.
package libcore.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Only open, get, edit, remove and flush reach the library's cache; the library also offers close,
 * size and delete, which this wrapper does not.
 */
public final class DiskLruCache {
    private final com.jakewharton.disklrucache.DiskLruCache cache;

    private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
        this.cache = cache;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    public Snapshot get(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot s = cache.get(key);
        return s == null ? null : new Snapshot(s);
    }

    public Editor edit(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Editor e = cache.edit(key);
        return e == null ? null : new Editor(e);
    }

    public boolean remove(String key) throws IOException {
        return cache.remove(key);
    }

    public void flush() throws IOException {
        cache.flush();
    }

    /**
     * There is no close here, unlike the library's Closeable Snapshot, so each stream from
     * getInputStream must be closed by its caller.
     */
    public static final class Snapshot {
        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot;

        private Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public InputStream getInputStream(int index) {
            return snapshot.getInputStream(index);
        }

        public String getString(int index) throws IOException {
            return snapshot.getString(index);
        }
    }

    public static final class Editor {
        private final com.jakewharton.disklrucache.DiskLruCache.Editor editor;

        private Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return editor.newOutputStream(index);
        }

        public void commit() throws IOException {
            editor.commit();
        }

        public void abort() throws IOException {
            editor.abort();
        }
    }
}
