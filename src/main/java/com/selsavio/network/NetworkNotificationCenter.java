/*
 * A notification center whose extra post methods send notifications through the shared
 * NetworkManager, so they reach other nodes rather than only local observers. The convenience
 * overloads build a Notification and hand it to the main method.
 */
package com.selsavio.network;

import com.google.common.collect.ImmutableMap;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class NetworkNotificationCenter extends NotificationCenter {

    private static final Logger trace = Logger.getLogger("trace");

    public void postNetworkNotification(@NotNull Notification aNotification) {
        trace.debug("Posting network notification " + aNotification);
        NetworkManager.getSharedNetworkManager().postNotification(aNotification);
    }

    public void postNetworkNotification(String aName, Object anObject) {
        // Posts with no user info.
        postNetworkNotification(new Notification(aName, anObject, null));
    }

    public void postNetworkNotification(String aName, Object anObject, ImmutableMap<String, ?> userInfo) {
        // The map is cast to the raw ImmutableMap type that the Notification constructor receives
        // here.
        postNetworkNotification(new Notification(aName, anObject, (ImmutableMap) userInfo));
    }

}
