package com.selsavio.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.selsavio.base.Application;
import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.network.NetworkManager;
import com.selsavio.util.Native;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Statistics extends DatabaseModelEntry<Statistics> {
    private static final long serialVersionUID = 1L;

    /**
     * Column names and property names are parallel arrays, matched by position; "id" maps to the
     * primary key marker "-Pk".
     */
    public static final DatabaseModelEntryMeta<Statistics> META = new DatabaseModelEntryMeta<Statistics>("statistics",
            new String[] { "id", "node_id", "collected", "session_start", "session_end", "os", "program_version",
                    "data" }, new String[] { "-Pk", "nodeId", "collected", "sessionStart", "sessionEnd", "os",
                            "programVersion", "data" }, Statistics.class);

    @Nullable
    private String nodeId = null;

    private DBBoolean collected = DBBoolean.of();

    private DBDate sessionStart = DBDate.of();

    private DBDate sessionEnd = DBDate.of();

    private DBString os = DBString.of();

    private DBString programVersion = DBString.of();

    private DBString data = DBString.of();

    /**
     * <p>
     * Creates a new, not yet collected statistics entry for the current node.
     * </p>
     *
     */
    public Statistics() {
        // A new entry starts as not collected, with an empty JSON object as data. sessionStart and
        // sessionEnd stay unset until the peer sets them.
        this.nodeId = NetworkManager.getNodeId();
        this.collected = DBBoolean.of(false);
        this.os = DBString.of(Native.getOs());
        this.programVersion = DBString.of(Application.getVersionString());
        this.data = DBString.of("{}");
    }

    /**
     * <p>
     * Getter for the field <code>nodeId</code>.
     * </p>
     *
     * @return a {@link java.lang.String} object.
     */
    @Nullable
    public String getNodeId() {
        return nodeId;
    }

    /**
     * <p>
     * Setter for the field <code>nodeId</code>.
     * </p>
     *
     * @param nodeId
     *            a {@link java.lang.String} object.
     */
    public void setNodeId(String nodeId) {
        // A null nodeId is rejected before the equality check, so a null value can never be stored
        // through this setter.
        if (Objects.equal(this.nodeId, Preconditions.checkNotNull(nodeId))) {
            return;
        }
        willSet("nodeId", this.nodeId, nodeId);
        this.nodeId = nodeId;
    }

    /**
     * <p>
     * Getter for the field <code>collected</code>.
     * </p>
     *
     * @return a {@link com.selsavio.cordage.util.dbtypes.DBBoolean} object.
     */
    public DBBoolean getCollected() {
        return collected;
    }

    /**
     * <p>
     * Setter for the field <code>collected</code>.
     * </p>
     *
     * @param collected
     *            a {@link com.selsavio.cordage.util.dbtypes.DBBoolean} object.
     */
    public void setCollected(DBBoolean collected) {
        // Setters skip unchanged values, so willSet, and with it change tracking, is only
        // triggered by a real change.
        if (Objects.equal(this.collected, collected)) {
            return;
        }
        willSet("collected", this.collected, collected);
        this.collected = collected;
    }

    /**
     * <p>
     * Setter for the field <code>collected</code>.
     * </p>
     *
     * @param b
     *            a <code>boolean</code> value.
     */
    public void setCollected(boolean b) {
        setCollected(DBBoolean.of(b));
    }

    /**
     * <p>
     * Getter for the field <code>sessionStart</code>.
     * </p>
     *
     * @return a {@link com.selsavio.cordage.util.dbtypes.DBDate} object.
     */
    public DBDate getSessionStart() {
        return sessionStart;
    }

    /**
     * <p>
     * Setter for the field <code>sessionStart</code>.
     * </p>
     *
     * @param sessionStart
     *            a {@link com.selsavio.cordage.util.dbtypes.DBDate} object.
     */
    public void setSessionStart(DBDate sessionStart) {
        if (Objects.equal(this.sessionStart, sessionStart)) {
            return;
        }
        willSet("sessionStart", this.sessionStart, sessionStart);
        this.sessionStart = sessionStart;
    }

    /**
     * <p>
     * Getter for the field <code>sessionEnd</code>.
     * </p>
     *
     * @return a {@link com.selsavio.cordage.util.dbtypes.DBDate} object.
     */
    public DBDate getSessionEnd() {
        return sessionEnd;
    }

    /**
     * <p>
     * Setter for the field <code>sessionEnd</code>.
     * </p>
     *
     * @param sessionEnd
     *            a {@link com.selsavio.cordage.util.dbtypes.DBDate} object.
     */
    public void setSessionEnd(DBDate sessionEnd) {
        if (Objects.equal(this.sessionEnd, sessionEnd)) {
            return;
        }
        willSet("sessionEnd", this.sessionEnd, sessionEnd);
        this.sessionEnd = sessionEnd;
    }

    /**
     * <p>
     * Getter for the field <code>os</code>.
     * </p>
     *
     * @return a {@link com.selsavio.cordage.util.dbtypes.DBString} object.
     */
    public DBString getOs() {
        return os;
    }

    /**
     * <p>
     * Setter for the field <code>os</code>.
     * </p>
     *
     * @param os
     *            a {@link com.selsavio.cordage.util.dbtypes.DBString} object.
     */
    public void setOs(DBString os) {
        if (Objects.equal(this.os, os)) {
            return;
        }
        willSet("os", this.os, os);
        this.os = os;
    }

    /**
     * <p>
     * Getter for the field <code>programVersion</code>.
     * </p>
     *
     * @return a {@link com.selsavio.cordage.util.dbtypes.DBString} object.
     */
    public DBString getProgramVersion() {
        return programVersion;
    }

    /**
     * <p>
     * Setter for the field <code>programVersion</code>.
     * </p>
     *
     * @param programVersion
     *            a {@link com.selsavio.cordage.util.dbtypes.DBString} object.
     */
    public void setProgramVersion(DBString programVersion) {
        if (Objects.equal(this.programVersion, programVersion)) {
            return;
        }
        willSet("programVersion", this.programVersion, programVersion);
        this.programVersion = programVersion;
    }

    /**
     * <p>
     * Getter for the field <code>data</code>.
     * </p>
     *
     * @return a {@link com.selsavio.cordage.util.dbtypes.DBString} object.
     */
    public DBString getData() {
        return data;
    }

    /**
     * <p>
     * Setter for the field <code>data</code>.
     * </p>
     *
     * @param data
     *            a {@link com.selsavio.cordage.util.dbtypes.DBString} object.
     */
    public void setData(DBString data) {
        if (Objects.equal(this.data, data)) {
            return;
        }
        willSet("data", this.data, data);
        this.data = data;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match is required, so subclasses never equal a Statistics. Only data, os,
        // sessionEnd and sessionStart are compared; pk, nodeId, collected and programVersion are
        // ignored.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Statistics other = (Statistics) obj;
        if (data == null) {
            if (other.data != null) {
                return false;
            }
        } else if (!data.equals(other.data)) {
            return false;
        }
        if (os == null) {
            if (other.os != null) {
                return false;
            }
        } else if (!os.equals(other.os)) {
            return false;
        }
        if (sessionEnd == null) {
            if (other.sessionEnd != null) {
                return false;
            }
        } else if (!sessionEnd.equals(other.sessionEnd)) {
            return false;
        }
        if (sessionStart == null) {
            if (other.sessionStart != null) {
                return false;
            }
        } else if (!sessionStart.equals(other.sessionStart)) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("pk", getPk()).add("nodeId", getNodeId())
                .add("sessionStart", getSessionStart()).add("sessionEnd", getSessionEnd()).toString();
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public DatabaseModelEntryMeta<Statistics> getMeta() {
        return META;
    }
}
