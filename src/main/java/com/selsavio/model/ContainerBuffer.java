/*
 * Keeps an in-memory set of every container primary key plus a bounded cache of loaded containers,
 * and answers lookups by key, name, dimensions or default from them. The constructor subscribes to
 * create, change and delete notifications, reads all keys from the container table, then builds a
 * cache whose misses load through ContainerPeer. The callbacks keep the key set and cache in step
 * with the database. getInstance lazily builds the shared instance, while setInstance and destroy
 * dispose of the old one by unregistering its observers and clearing its state.
 */
package com.selsavio.model;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Ordering;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.model.CoreContainerBuffer;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.db.Database;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The in-memory cache of containers.
 * <p/>
 * This is a singleton class. You get access to the shared instance by calling getInstance(). You can set your own custom instance with setInstance() and destroy any instance with destroy().
 */
public class ContainerBuffer implements CoreContainerBuffer {
    private static final Logger log = Logger.getLogger(ContainerBuffer.class);
    @Nullable
    private static ContainerBuffer instance = null;
    /**
     * Holds at most 100 entries, each dropped 10 minutes after it was loaded. Wrapping values in
     * Optional lets a key with no row be cached as absent, since a LoadingCache loader may not
     * return null.
     */
    private final LoadingCache<Long, Optional<Container>> cachedContainers;
    /**
     * Guarded by synchronizing on the set itself in the callbacks and getAllPks, because
     * notifications can arrive on other threads.
     */
    @NotNull
    private final HashSet<Long> allContainers;

    private ContainerBuffer() {
        NotificationCenter.defaultCenter().addPriorityObserver(this, "containerDidCreate", "ContainerDidCreateNotification", null);
        NotificationCenter.defaultCenter().addPriorityObserver(this, "containerDidChange", "ContainerDidChangeNotification", null);
        NotificationCenter.defaultCenter().addPriorityObserver(this, "containerDidDelete", "ContainerDidDeleteNotification", null);

        allContainers = new HashSet<Long>();
        // populate the container list
        try {
            // The single-column handler yields each key as an Object, which may arrive as Long or
            // Integer depending on the column type.
            List<Object> allPks = Database.getQueryRunner().query("SELECT " + ContainerPeer.getInstance().getColumnIdentifier("Pk") + " FROM " + ContainerPeer.getInstance().getTableName(), new ColumnListHandler<Object>(1));
            for (Object id : allPks) {
                long anId;
                if (id instanceof Long) {
                    anId = (Long)id;
                }
                else {
                    // Any key type other than Long or Integer fails here with a
                    // ClassCastException.
                    anId = (Integer)id;
                }
                allContainers.add(anId);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Database access error.", e);
        }
        cachedContainers = CacheBuilder.newBuilder().maximumSize(100).expireAfterWrite(10, TimeUnit.MINUTES).build(
                new CacheLoader<Long, Optional<Container>>() {
                    public Optional<Container> load(Long key) throws SQLException {
                        return Optional.fromNullable(ContainerPeer.getInstance().getEntryByPk(DBLong.of(key)));
                    }
                });
    }

    private void dispose() {
        NotificationCenter.defaultCenter().removeObserver(this);
        cachedContainers.invalidateAll();
        allContainers.clear();
    }

    /**
     * Returns the shared instance.
     * @return the shared instance.
     */
    @NotNull
    public static ContainerBuffer getInstance() {
        // Reads the field once into a local so the unlocked path returns the same value it tested;
        // the lock is taken only while no instance exists.
        ContainerBuffer result = instance;
        if(result == null) {
            synchronized(ContainerBuffer.class) {
                if(instance == null) {
                    instance = new ContainerBuffer();
                }
                result = instance;
            }
        }
        return result;
    }

    /**
     * Provided to allow destroying and re-initializing the singleton class. Warning: This is a dangerous thing to do, use it only when you know what you are doing.
     * @param anInstance the instance to use as the singleton.
     */
    public static synchronized void setInstance(@Nullable ContainerBuffer anInstance) {
        // Disposes of the previous instance first so it stops receiving notifications once it is
        // replaced.
        ContainerBuffer existing = instance;
        if (existing != null) {
            existing.dispose();
        }
        instance = anInstance;
    }

    /**
     * Provided to allow destroying and re-initializing the singleton class. Warning: This is a dangerous thing to do, use it only when you know what you are doing.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void destroy() {
        setInstance(null);
    }

    @CallbackTarget
    public void containerDidCreate(@NotNull Notification aNotification) {
        DBLong id = (DBLong)aNotification.getObject();
        synchronized (allContainers) {
            allContainers.add(id.asLongForce());
        }
        // Evicts in case the key was cached as absent before the row existed. For example, a
        // lookup of key 7 made earlier would otherwise keep returning null until the entry
        // expires.
        cachedContainers.invalidate(id.asLongForce());
    }

    @CallbackTarget
    public void containerDidChange(@NotNull Notification aNotification) {
        cachedContainers.invalidate(((DBLong)aNotification.getObject()).asLongForce());
    }

    @CallbackTarget
    public void containerDidDelete(@NotNull Notification aNotification) {
        DBLong id = (DBLong)aNotification.getObject();
        // Loads the container before its key is evicted so the peer still has an object to remove.
        Container container = getContainerByPk(id.asLongForce());
        synchronized (allContainers) {
            allContainers.remove(id.asLongForce());
        }
        cachedContainers.invalidate(id.asLongForce());
        try {
            ContainerPeer.getInstance().remove(container);
        } catch (Exception e) {
            // Removal failures are only logged, and the key has already left the set and cache.
            log.error(e, e);
        }
    }

    @Override
    @NotNull
    public List<String> getAllNames() {
        ArrayList<String> names = new ArrayList<String>();
        // Works on a snapshot of the keys and may trigger one database load per uncached key. Keys
        // whose row is gone load as absent and are skipped.
        for (Long id : getAllPks()) {
            Container container = getContainerByPk(id);
            if (container != null) {
                names.add(container.toString());
            }
        }
        Collections.sort(names);
        return names;
    }

    @Override
    @Nullable
    public Container getContainerByName(@NotNull String name) {
        // Linear scan in hash-set order, so when several containers share a name, which one is
        // returned is not defined.
        for (Long pk : getAllPks()) {
            long containerId = pk;
            Container container = getContainerByPk(containerId);
            if (container != null && container.toString().equals(name)) {
                return container;
            }
        }
        return null;
    }

    @NotNull
    @Override
    public Container getContainerByNameOrAdd(@NotNull String name) throws SQLException {
        Container container = getContainerByName(name);
        if (container != null) {
            return container;
        }
        container = new Container();
        container.setName(DBString.of(name));
        // ContainerPeer.save posts a create notification for the new key, and the key set here is
        // updated only through containerDidCreate.
        ContainerPeer.getInstance().save(container);
        return container;
    }

    @Override
    @Nullable
    public Container getContainerByPk(long id) {
        // getUnchecked rethrows a loader SQLException as an unchecked exception.
        return cachedContainers.getUnchecked(id).orNull();
    }

    @Override
    @NotNull
    public List<Long> getAllPks() {
        synchronized (allContainers) {
            // Copies under the lock so callers can iterate without holding it or seeing later
            // changes.
            return new ArrayList<>(allContainers);
        }
    }

    @Nullable
    @Override
    public Container getDefaultContainer() {
        List<Long> ids = getAllPks();
        if (ids.size() == 0) {
            return null;
        }
        // The smallest key is the default. For keys {12, 3, 40}, container 3 is returned.
        Long minPk = Ordering.natural().min(ids);
        return getContainerByPk(minPk);
    }

    @Nullable
    @Override
    public Container getExactMatchOrAdd(@NotNull Container comparison) {
        // attempt to retrieve an existing match
        if (!comparison.getName().isEmpty()) {
            // With a name, a match is found by visualEquals, and the first hit in hash order wins.
            for (Long containerId : allContainers) {
                Container c = getContainerByPk(containerId);
                if (c.visualEquals(comparison)) {
                    return c;
                }
            }
        } else {
            // Without a name, only length, width and height are compared, not package type or
            // weight.
            for (long containerId : allContainers) {
                Container c = getContainerByPk(containerId);
                if (c.getLength().equals(comparison.getLength())
                        && c.getWidth().equals(comparison.getWidth())
                        && c.getHeight().equals(comparison.getHeight())) {
                    return c;
                }
            }
        }
        // create new container entry in the database based on import information found
        boolean dimensionsSet = comparison.getLength().isSet() || comparison.getWidth().isSet() || comparison.getHeight().isSet() || comparison.getPackageType().isSet();
        if (dimensionsSet) {
            boolean generateName = comparison.getName().isEmpty();
            if (generateName) {
                // A placeholder name is needed for the first save because the key that goes into
                // the final name does not exist until the row is stored.
                comparison.setName(DBString.of("Imported Container"));
            }
            try {
                ContainerPeer.getInstance().save(comparison);
            } catch (SQLException e) {
                throw new RuntimeException("Unable to save container.", e);
            }
            if (generateName) {
                // Renames using the new key. For example, key 42 gives "Imported Container #42",
                // which takes a second save.
                comparison.setName(DBString.of("Imported Container #" + comparison.getPk().toString()));
                try {
                    ContainerPeer.getInstance().save(comparison);
                } catch (SQLException e) {
                    throw new RuntimeException("Unable to save container.", e);
                }
            }
            return comparison;
        }

        // No existing match was found and there was nothing to import.
        return null;
    }
}
