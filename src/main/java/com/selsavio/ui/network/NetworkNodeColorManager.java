package com.selsavio.ui.network;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.selsavio.base.Application;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.network.NetworkManager;
import com.selsavio.network.NetworkNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * This is a singleton class. Its main purpose is to track
 * color allocation for all network nodes connected to the server.
 * <ul>
 *     <li>The mappings are stored in {@link com.selsavio.cordage.config.Preferences} with {@link com.selsavio.cordage.config.RegistryKey#NETWORK_NODE_TO_COLOR}</li>
 *     <li>Only servers have the authoritative list of all color mappings. When a client connects,
 *     the server assigns it a color and sends the whole mapping to all clients. The color is chosen
 *     as follows:</li>
 *     <ol>
 *         <li>Try to return client's previous color if it's not yet given to someone else,</li>
 *         <li>Try to find some free color,</li>
 *         <li>Return default color if everything failed.</li>
 *     </ol>
 * </ul>
 */
public class NetworkNodeColorManager {
    private static final Logger trace = Logger.getLogger("trace");
    private static final String ColorMappingDidChangeNotification = "ColorMappingDidChangeNotification";
    private static final String NodeNameMappingDidChangeNotification = "NodeNameMappingDidChangeNotification";
    public static final String NetworkNodeColorDidChangeNotification = "NetworkNodeColorDidChangeNotification";
    public static final String NetworkNodeNameDidChangeNotification = "NetworkNodeNameDidChangeNotification";

    private static NetworkNodeColorManager _instance;
    private final Map<String, String> nodesToColors = new ConcurrentHashMap<>();
    private final Map<String, String> nodeIdToName = new ConcurrentHashMap<>();

    private final NodeColors colors = new NodeColors();
    private static class NodeColors {
        private static final List<String> allColors = Arrays.asList(
                "2BCE48",
                "FF5005",
                "740AFF",
                "00998F",
                "C20088",
                "005C31",
                "8F7C00",
                "993F00",
                "808080",
                "990000",
                "9DCC00",
                "FF0010"
        );
        /**
         * Returns null only when every palette color is in usedColors; callers must handle that
         * case.
         */
        @Nullable
        private String getFreeColor(Set<String> usedColors) {
            for (String color : allColors)   {
                if (!usedColors.contains(color)) return color;
            }
            return null;
        }
        private boolean isColorAllowed(String aColor) {
            return allColors.contains(aColor);
        }
        private String getDefaultColor() { return allColors.get(0); }
        /**
         * Not in allColors, so getFreeColor never hands it to a client, and isColorAllowed rejects
         * it if a stored mapping gives it to a client id.
         */
        private String getServerColor()  { return "0075DC"; }
    }

    public static NetworkNodeColorManager getInstance()    {
        // Double-checked locking. The field is not volatile, so the publication is not guaranteed
        // safe by the memory model; init runs before the instance is assigned so the lock holder
        // never sees a half-built object.
        if (_instance == null)   {
            synchronized (NetworkNodeColorManager.class) {
                if (_instance == null) {
                    NetworkNodeColorManager newInstance = new NetworkNodeColorManager();
                    newInstance.init();
                    _instance = newInstance;
                }
            }
        }
        return _instance;
    }

    private NetworkNodeColorManager() {}

    /**
     * Post initialization tasks which can't be performed in constructor
     */
    private void init() {
        // Only the server restores stored mappings. Clients start empty and wait for the server's
        // broadcast.
        if (com.selsavio.base.Application.isServer()) {
            //
            // Restore the stored color mapping
            //
            nodesToColors.putAll((Map) Preferences.get(RegistryKey.NETWORK_NODE_TO_COLOR));
            //
            // Also reload node ID to node name mapping
            //
            nodeIdToName.putAll((Map) Preferences.get(RegistryKey.NETWORK_NODE_ID_TO_NAME));
            //
            // Reserve server color, so that no other client can have it; overrides any stored value.
            //
            nodesToColors.put(NetworkManager.getSharedNetworkManager().getNode().id, colors.getServerColor());
            trace.info("Server NetworkColorManager init: " + nodesToColors.toString());
        }
        // Observers are registered by method name, so renaming a handler silently stops it from
        // being called.
        NotificationCenter.defaultCenter().addObserver(this, "handleClientConnect", "NetworkClientDidConnectNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "handleClientDisconnect", "NetworkClientDidDisconnectNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "handleColorMappingChanged", ColorMappingDidChangeNotification, null);
        NotificationCenter.defaultCenter().addObserver(this, "handleNodeNameMappingChanged", NodeNameMappingDidChangeNotification, null);
        NotificationCenter.defaultCenter().addObserver(this, "handleProgramWillTerminate", "ProgramWillTerminateNotification", null);
    }

    public String getColorByNodeId(String nodeId)   {
        return nodesToColors.get(nodeId);
    }

    public String getServerNodeName()  {
        // Finds the server by its reserved color rather than by id. Returns null if no node has
        // that color, for example on a client that has not yet received the mapping.
        for (String nodeId : nodesToColors.keySet())   {
            if (colors.getServerColor().equals(nodesToColors.get(nodeId)))  {
                return getNameByNodeId(nodeId);
            }
        }
        return null;
    }

    public String getNameByNodeId(String nodeId) {
        return nodeIdToName.get(nodeId);
    }

    public Map<String, String>   getNodesToColorsMap() {
        // A read-only live view, not a copy; it reflects later changes, including the clears done
        // at exit.
        return Collections.unmodifiableMap(nodesToColors);
    }

    @CallbackTarget
    public void handleProgramWillTerminate(Notification notification)    {
        // Removed first so that no notifications arrive while the maps are saved and cleared.
        NotificationCenter.defaultCenter().removeObserver(this);
        // Save the mappings. This is done only on server.
        if (com.selsavio.base.Application.isServer()) {
            trace.info("Saving color mapping on exit: " + nodesToColors.toString());
            // Copied into a plain HashMap so that the stored value does not share the live
            // concurrent map.
            Preferences.put(RegistryKey.NETWORK_NODE_TO_COLOR, new HashMap<>(nodesToColors));
            Preferences.put(RegistryKey.NETWORK_NODE_ID_TO_NAME, new HashMap<>(nodeIdToName));
        }
        nodesToColors.clear();
        nodeIdToName.clear();
    }

    /**
     * Client has connected, so need to assign it a color and send new color mapping to clients.
     * This executes only on the server (client side does nothing).
     * @param notification cordage notification
     */
    @CallbackTarget
    public void handleClientConnect(Notification notification)   {
        if (com.selsavio.base.Application.isServer()) {
            NetworkNode connectedNode = (NetworkNode) notification.getObject();
            trace.info(String.format("Client with ID %s is connected, current mapping is " + nodesToColors.toString(), connectedNode.id));
            // Locked so that two connects running at once cannot both read the same set of free
            // colors and pick the same one; the ConcurrentHashMap alone only makes single calls
            // atomic.
            synchronized (nodesToColors) {
                String newNodeColor = nodesToColors.get(connectedNode.id);  // Reconnect case: client may already have color from previous connection
                // If this removal came after the lookup in getFreeColor, a reconnecting node would
                // find its own color marked as used and lose it.
                nodesToColors.remove(connectedNode.id); // So that its own color doesn't count as used

                // Drop the old color if it is not an allowed color
                if (newNodeColor != null && !colors.isColorAllowed(newNodeColor)) {
                    newNodeColor = null;
                }

                // Either simply try to find a free color (if newNodeColor is not set),
                // or double-check that the newNodeColor is free
                newNodeColor = getFreeColor(newNodeColor);

                // If no free color was found, release colors held by disconnected nodes
                if (newNodeColor == null)    {
                    // Entries are only removed when the palette runs out, so a node that
                    // disconnects keeps its color and gets it back if it reconnects before the
                    // palette fills up.
                    Iterator<Map.Entry<String, String>> it = nodesToColors.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> pairs = it.next();
                        if (NetworkManager.getSharedNetworkManager().getNodeById(pairs.getKey()) == null)   {
                            trace.info(String.format("Releasing color %s held by disconnected node %s.", pairs.getValue(), pairs.getKey()));
                            it.remove();
                        }
                    }
                    // Try to find a free color again: cleanup may have helped
                    newNodeColor = getFreeColor(null);
                }

                // Fall back to the default color
                if (newNodeColor == null)   {
                    newNodeColor = colors.getDefaultColor();
                }

                trace.info(String.format("Assigned color %s to node %s.", newNodeColor, connectedNode.id));
                nodesToColors.put(connectedNode.id, newNodeColor);
                // Saved on every assignment and not only at exit, so a crash does not lose the
                // mapping.
                Preferences.put(RegistryKey.NETWORK_NODE_TO_COLOR, ImmutableMap.copyOf(nodesToColors));
            }
            trace.info("Color assigned, mapping is " + nodesToColors.toString());
            // Once we assigned all colors, and saved them, notify all clients with new color mapping
            NotificationCenter.defaultCenter().postNetworkNotification(
                    ColorMappingDidChangeNotification, ImmutableMap.copyOf(nodesToColors)
            );
            nodeIdToName.put(connectedNode.id, connectedNode.getName());
            Preferences.put(RegistryKey.NETWORK_NODE_ID_TO_NAME, ImmutableMap.copyOf(nodeIdToName));
            NotificationCenter.defaultCenter().postNetworkNotification(
                    NodeNameMappingDidChangeNotification,
                    ImmutableMap.copyOf(nodeIdToName)
            );
        }
    }

    /**
     * Keeps the preferred color when it is non-null and unused; otherwise takes the first unused
     * palette color, or null when all twelve are taken. For example, with "2BCE48" and "FF5005" in
     * use and null preferred, this returns "740AFF".
     */
    private String getFreeColor(String newNodeColor) {
        // Takes a snapshot of the used colors so the membership checks see one consistent set.
        ImmutableSet<String> usedColors = ImmutableSet.copyOf(nodesToColors.values());
        if (newNodeColor == null || usedColors.contains(newNodeColor)) {
            newNodeColor = colors.getFreeColor(usedColors);
        }
        return newNodeColor;
    }

    /**
     * Client has disconnected. Only notifies local listeners that node colors changed.
     * @param notification cordage notification
     */
    @CallbackTarget
    public void handleClientDisconnect(Notification notification)   {
        NotificationCenter.defaultCenter().postNotification(
                NetworkNodeColorDidChangeNotification,
                null
        );
    }

    /**
     * This has effect only on clients: server has authoritative mapping
     *
     * @param notification cordage notification
     */
    @CallbackTarget
    public void handleColorMappingChanged(Notification notification)    {
        // The server ignores its own broadcast because its map is authoritative. Local listeners
        // are still told in both roles.
        if (com.selsavio.base.Application.isClient() && notification.getObject() != null) {
            Map<String, String> mapping = (Map<String, String>) notification.getObject();
            nodesToColors.clear();
            nodesToColors.putAll(mapping);
            trace.info("Client received mapping changed notification: " + nodesToColors.toString());
        }
        NotificationCenter.defaultCenter().postNotification(
                NetworkNodeColorDidChangeNotification,
                null
        );
    }

    @CallbackTarget
    public void handleNodeNameMappingChanged(Notification notification) {
        // Same rule as the color mapping: only clients replace their map. A null payload leaves
        // the map as it is but still notifies listeners.
        if (com.selsavio.base.Application.isClient() && notification.getObject() != null) {
            Map<String, String> mapping = (Map<String, String>) notification.getObject();
            nodeIdToName.clear();
            nodeIdToName.putAll(mapping);
        }
        NotificationCenter.defaultCenter().postNotification(
            NetworkNodeNameDidChangeNotification,
            null
        );
    }
}
