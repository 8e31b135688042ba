/*
 * Marks a notification as coming over the network by attaching the node it was posted from. Name,
 * object and user info are copied from a plain notification, and both parts are checked with
 * NetworkManager.assertCanTransmit when built. Equality covers all four values, with array objects
 * compared by content.
 */
package com.selsavio.network;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.selsavio.cordage.notificationcenter.Notification;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NetworkNotification extends Notification {

    @NotNull
    public final NetworkNode networkSource;

    /**
     * @noinspection UnusedDeclaration
     * @deprecated not meant to be used directly
     */
    @Deprecated
    protected NetworkNotification() {
        // Defaults the source to this process's own node, which creates the shared manager if it
        // does not exist yet.
        this.networkSource = NetworkManager.getSharedNetworkManager().getNode();
    }

    public NetworkNotification(@NotNull NetworkNode networkSource, @NotNull Notification aNotification) {
        super(aNotification.getName(), aNotification.getObject(), aNotification.getUserInfo());
        Preconditions.checkNotNull(networkSource);
        // The check on the node runs only with assertions on, while the notification itself is
        // checked every time and can throw IllegalArgumentException.
        assert NetworkManager.assertCanTransmit(networkSource.cloneForNetworkTransmission());
        this.networkSource = networkSource;
        NetworkManager.assertCanTransmit(aNotification);
    }

    @NotNull
    public NetworkNode getNetworkSource() {
        return networkSource;
    }

    public String toString() {
        return String.format("NetworkNotification(%s, %s, %s, %s)", networkSource, name, object, userInfo);
    }

    /**
     * Always false, so receivers treat every instance as one that arrived through the network.
     */
    public boolean isLocal() {
        return false;
    }

    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkNotification that = (NetworkNotification) o;

        return Objects.equal(name, that.name) &&
                ArrayUtils.isEquals(object, that.object) &&
                Objects.equal(userInfo, that.userInfo) &&
                Objects.equal(networkSource, that.networkSource);
    }
}
