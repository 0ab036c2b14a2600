package com.valbevan.fusionreactor.toolkit;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A map with weakly held keys (typically class loaders) whose entries also expire once they have not been read for
 * a while. Values that reference their own key (a Method of a class defined under the key loader) would otherwise
 * keep the key alive for ever. Reads take no lock and may run beside a write.
 *
 * @param <K> the key type, compared by identity
 * @param <V> the value type
 */
public class AccessExpirationMap<K, V> {
    private static final long DEFAULT_EXPIRY = TimeUnit.MINUTES.toNanos(10);

    private final ConcurrentHashMap<Key<K>, Entry<V>> map = new ConcurrentHashMap<Key<K>, Entry<V>>();
    private final ReferenceQueue<K> queue = new ReferenceQueue<K>();
    private final long expiryNanos;

    public AccessExpirationMap(long expiryNanos) {
        this.expiryNanos = expiryNanos;
    }

    public static <K, V> AccessExpirationMap<K, V> create() {
        return new AccessExpirationMap<K, V>(DEFAULT_EXPIRY);
    }

    /**
     * @return the value for the key, or null when there is none or it has expired
     */
    public V get(K key) {
        if (key == null) {
            return null;
        }
        Key<K> lookup = new Key<K>(key, null);
        Entry<V> entry = map.get(lookup);
        if (entry == null) {
            return null;
        }
        long now = System.nanoTime();
        if (now - entry.lastAccess > expiryNanos) {
            map.remove(lookup, entry);
            return null;
        }
        entry.lastAccess = now;
        return entry.value;
    }

    public void put(K key, V value) {
        if (key == null) {
            return;
        }
        expunge();
        map.put(new Key<K>(key, queue), new Entry<V>(value, System.nanoTime()));
    }

    public int size() {
        return map.size();
    }

    /**
     * Drops the entries whose key was collected or that were not read within the expiry time.
     */
    private void expunge() {
        Object ref;
        while ((ref = queue.poll()) != null) {
            map.remove(ref);
        }
        long now = System.nanoTime();
        for (Iterator<Map.Entry<Key<K>, Entry<V>>> it = map.entrySet().iterator(); it.hasNext(); ) {
            if (now - it.next().getValue().lastAccess > expiryNanos) {
                it.remove();
            }
        }
    }

    private static final class Entry<V> {
        final V value;
        volatile long lastAccess;

        Entry(V value, long lastAccess) {
            this.value = value;
            this.lastAccess = lastAccess;
        }
    }

    /**
     * A weak key compared by the identity of its referent; a collected key equals only itself.
     */
    private static final class Key<K> extends WeakReference<K> {
        private final int hash;

        Key(K referent, ReferenceQueue<K> queue) {
            super(referent, queue);
            this.hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Key)) {
                return false;
            }
            Object referent = get();
            return referent != null && referent == ((Key<?>) o).get();
        }
    }
}
