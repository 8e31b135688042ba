package com.selsavio.model;

import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.SearchSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class handles container loading and other complex operations of Container model entries.
 * <p/>
 * To get the instance of the class use ContainerPeer.getInstance().
 * <p/>
 * To load a specific container, if you know it's id use getContainerById(). If you want to load a container by name, use loadContainersByName().
 * <p/>
 * loadContainers() will return the Containers specified in the search set. getEntryByPk() will do a basic load of a model entry by it's primary key.
 * <p/>
 * loadAllContainers() will load all of the containers in the database into an array.
 * <p/>
 * save() will save the entry only if it is flagged as dirty, and then post a network notification that the container
 * was created or changed.
 */
public class ContainerPeer extends DatabaseModelEntryPeer<Container> {
    /**
     * Created lazily by getInstance; after the first call the same instance is always returned.
     */
    @Nullable
    private static ContainerPeer instance = null;

    private ContainerPeer() {
        super(Container.META);
    }

    /**
     * Gets or creates an instance of ContainerPeer. This method is thread-safe.
     * @return ContainerPeer instance for this installation of Cordage.
     */
    @Nullable
    public static ContainerPeer getInstance() {
        // Double-checked initialization on a static field; only the creation runs under the class
        // lock.
        if (instance == null) {
            synchronized (ContainerPeer.class) {
                if (instance == null) {
                    instance = new ContainerPeer();
                }
            }
        }
        return instance;
    }

    /**
     * Gets a container from the Database by the container PK. Will load the container from the database if necessary.
     * Generally it is easier to use ContainerBuffer, but sometimes you aren't sure whether you have the correct
     * container PK.
     * @param id the id of the container to load
     * @return the loaded container, or null if no container with that id exists.
     */
    @Nullable
    public Container getContainerById(@NotNull DBLong id) throws SQLException {
        return getEntryByPk(id);
    }

    /**
     * This function is provided to allow you to load and get all of the containers available in one call.
     * @return All of the containers in the database.
     */
    @NotNull
    public Container[] loadAllContainers() {
        try {
            // The "1" condition applies no restriction, so every row of the containers table is
            // loaded.
            return loadContainers(new SearchSet("containers", "1"));
        } catch (Exception e) {
            // Any load failure is rethrown as an AssertionError with the original exception
            // attached as its cause, so callers need not handle SQLException.
            AssertionError ae = new AssertionError("Could not connect to database.");
            ae.initCause(e);
            throw ae;
        }
    }

    /**
     * Loads containers and returns them in an array.
     * @param ss the SearchSet describing the restrictions on which containers to load.
     * @return an array of containers matching the restrictions specified in ss.
     */
    @NotNull
    public Container[] loadContainers(@NotNull SearchSet ss) throws SQLException {
        List<Container> entries = loadEntries(ss);
        Container[] containers = new Container[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            containers[i] = entries.get(i);
        }
        return containers;
    }

    @Override
    @NotNull
    public Container create() {
        return new Container();
    }

    /**
     * Loads containers by name.
     *
     * @param name the container name to search for.
     * @return an array of Container entries with that name.
     * @throws java.sql.SQLException if there is a DB error.
     */
    @NotNull
    public Container[] loadContainersByName(@NotNull DBString name) throws SQLException {
        // An empty name is rejected before any query runs.
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Unable to load containers by name without a name.");
        }
        SearchSet ss = new SearchSet("containers", "1");
        ArrayList<Object> names = new ArrayList<Object>(1);
        names.add(name.toString());
        // The name is passed as a bound parameter, not concatenated into the SQL, and must match
        // exactly.
        ss.addHorizontalAndSet("containers.name = ?", names);
        return loadContainers(ss);
    }

    @Override
    public void save(@NotNull Container entry) throws SQLException {
        // isNew is read before super.save, since saving presumably changes whether the entry
        // counts as new; it chooses between the create and change notifications.
        boolean wasNew = entry.isNew();
        // Clean entries are neither written nor announced.
        if (entry.isDirty()) {
            super.save(entry);
            // The notification carries the primary key; ContainerBuffer listens for it and updates
            // its key set and cache.
            NotificationCenter.defaultCenter().postNetworkNotification(wasNew ? "ContainerDidCreateNotification" : "ContainerDidChangeNotification", entry.getPk());
        }
    }
}
