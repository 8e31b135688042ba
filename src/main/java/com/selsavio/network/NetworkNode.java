/*
 * Represents one participant, either this process or a remote one, identified by an id derived
 * from its license. It holds the participant's connection and remote address and can grant or
 * revoke its database access. It can also produce a reduced copy for sending over the network.
 * Equality and hashing rest only on the id, so copies and connected instances of the same
 * participant compare equal.
 */
package com.selsavio.network;

import com.esotericsoftware.kryonet.Connection;
import com.google.common.base.Preconditions;
import com.selsavio.cordage.registration.truekey.Key;
import com.selsavio.cordage.util.Base64;
import com.selsavio.db.Database;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NetworkNode {

    private static final Logger log = Logger.getLogger(NetworkNode.class);

    /**
     * Normalises the license to upper case and strips every character that is neither a word
     * character nor a digit, so "abc-123" and "ABC123" give the same id. It hashes the result with
     * SHA-256 over its UTF-8 bytes and Base64-encodes the digest. It then removes characters that
     * are neither word characters nor whitespace and keeps the first ten characters. A null
     * license throws NullPointerException, and an empty one throws IllegalArgumentException.
     */
    @NotNull
    public static String generateId(@NotNull String license) {
        if (Preconditions.checkNotNull(license).isEmpty()) {
            throw new IllegalArgumentException("License required.");
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to perform SHA-256.", e);
        }
        try {
            md.update(license.toUpperCase().replaceAll("[^\\d\\w]", "").getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unable to encode text in UTF-8.", e);
        }
        byte[] digest = md.digest();

        String base64Encoded = Base64.base64Encode(digest);
        String hash = base64Encoded.replaceAll("[^\\w\\s]", "");

        return StringUtils.left(hash, 10);
    }

    /**
     * Kept in step with address by setConnection; null for the own node and for transmission
     * copies.
     */
    @Nullable
    private Connection connection;

    @SuppressWarnings({"UnusedDeclaration"})
    @Nullable
    public InetSocketAddress address;

    /**
     * Set once in the constructor; equals and hashCode depend on it.
     */
    @NotNull
    public final String id;

    private String name;
    public String readyShipperLicense;

    @SuppressWarnings({"UnusedDeclaration"})
    public long notificationsSent;

    /**
     * @noinspection UnusedDeclaration
     * @deprecated not meant to be used directly
     */
    @Deprecated
    public NetworkNode() {
        // Leaves id null, so equals and hashCode on such an instance fail until id has been filled
        // in by other means.
        this.id = null;
    }

    public NetworkNode(@Nullable Connection aConnection, @Nullable String anId, String aName, @NotNull String license, boolean checkLicense) {
        // An explicit id wins; otherwise the id comes from the license, which must then be
        // non-empty.
        id = anId != null ? anId : generateId(license);
        name = aName;
        setConnection(aConnection);
        // With checkLicense the license is normalised and validated; without it the value is
        // stored as given, which cloneForNetworkTransmission relies on to keep a shortened
        // license.
        if (checkLicense) {
            setReadyShipperLicense(license);
        }
        else {
            readyShipperLicense = license;
        }
        notificationsSent = 0;
    }

    /**
     * Acts only on the server and never closes the server's own node; a node without a connection
     * is left alone.
     */
    public void disconnect() {
        if (!NetworkManager.getSharedNetworkManager().isServer()) return;
        if (NetworkManager.getSharedNetworkManager().getNode().equals(this)) return;
        if (connection != null) connection.close();
    }

    public void setReadyShipperLicense(@NotNull String license) {
        // The normalised value is stored before validation, so it stays in the field even when
        // IllegalArgumentException is thrown.
        readyShipperLicense = license.toUpperCase().replaceAll("[^\\d\\w]", "");
        Key key = new Key(readyShipperLicense);
        if (!key.isValid()) {
            throw new IllegalArgumentException("Invalid license");
        }
    }

    public void setConnection(@Nullable Connection connection) {
        this.connection = connection;
        // Records the remote TCP address of the connection, or null when the connection is
        // cleared.
        address = connection != null ? connection.getRemoteAddressTCP() : null;
    }

    @Nullable
    public Connection getConnection() {
        return connection;
    }

    @NotNull
    public NetworkNode withConnection(Connection connection) {
        setConnection(connection);
        return this;
    }

    @Override
    public String toString() {
        return String.format("NetworkNode(%s)", id);
    }

    @Nullable
    public String getDatabaseUser() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Shows the id plus the last six characters of the license, for example an id followed by
     * "(123456)".
     */
    @SuppressWarnings({"ConstantConditions"})
    public String getDescription() {
        return String.format("%s (%s)", id, StringUtils.right(readyShipperLicense, 6));
    }

    /**
     * With SQLite nothing is granted and true is returned. Otherwise a connection and address are
     * required, or IllegalStateException is thrown. Access is granted for the id as user, from the
     * remote host address. A SQLException is logged and reported as false.
     */
    public boolean grantDatabaseAccess(String password) {
        if (Database.isSqlite()) return true;
        if (connection == null || address == null) {
            throw new IllegalStateException("can't grant access without a node connection");
        }
        try {
            Database db = Database.getInstance();
            db.grantNetworkUserAccess(getDatabaseUser(), password, address.getAddress().getHostAddress());
            return true;
        }
        catch (SQLException e) {
            log.error(e, e);
            return false;
        }
    }

    /**
     * Skipped with SQLite; a SQLException is logged and swallowed, so handleDisconnect still
     * removes the node.
     */
    public void revokeDatabaseAccess() {
        if (Database.isSqlite()) return;
        try {
            Database.getInstance().revokeNetworkUserAccess(getDatabaseUser(), address.getAddress().getHostAddress());
        }
        catch (SQLException e) {
            log.error(e, e);
        }
    }

    /**
     * The copy keeps id and name but has no connection and only the last six license characters.
     * Validation is skipped because the shortened license would not pass it. It still equals this
     * node because equality uses the id alone.
     */
    @NotNull
    public NetworkNode cloneForNetworkTransmission() {
        return new NetworkNode(null, id, name, readyShipperLicense != null ? StringUtils.right(readyShipperLicense, 6) : null, false);
    }

    @NotNull
    public String getId() {
        return id;
    }

    /**
     * True when this node has the same id as the shared manager's own node.
     */
    public boolean isThisNode() {
        return equals(NetworkManager.getSharedNetworkManager().getNode());
    }

    /**
     * Instances of different classes never match, even with equal ids.
     */
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkNode that = (NetworkNode) o;

        return id.equals(that.id);
    }

    public int hashCode() {
        return id.hashCode();
    }

}
