/*
 * Singleton controller that binds the network settings panel to preferences, the network manager
 * and notifications. getView builds the composite on its first call, choosing the
 * generate-password style on a server and the server-selection style otherwise. It fills the
 * password from Preferences, hooks up the button handlers and the save callback, and fills the
 * node table. Rows are rebuilt from NetworkNodeColorManager's node map and the live nodes in
 * NetworkManager: this node first, then connected nodes, then disconnected ones, each group
 * ordered by name. Colour and name change notifications trigger a deferred refresh, and disposing
 * the view removes the observer.
 */
package com.selsavio.ui.network;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.network.ClientConnectionWorkflow;
import com.selsavio.network.NetworkClient;
import com.selsavio.network.NetworkManager;
import com.selsavio.network.NetworkNode;
import com.selsavio.ui.Colors;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class NetworkSettingsController {

	/**
	 * Created on the first getInstance call; the constructor is private, so this is the only way
	 * to get an instance.
	 */
	private static NetworkSettingsController instance;
	private NetworkSettingsComposite view;


	public static NetworkSettingsController getInstance() {
		if (instance == null) {
			instance = new NetworkSettingsController();
		}
		return instance;
	}

	private NetworkSettingsController() { }


	/**
	 * Only the first call uses parent. Later calls return the same composite whatever parent is
	 * passed.
	 */
	public Composite getView(Composite parent) {
		if (view == null) {
			initView(parent);
		}
		return view;
	}


	private void initView(Composite parent) {
		// A server gets only SHOW_GENERATE_PASSWORD and every other mode only
		// SHOW_SERVER_SELECTION. The change-server button is therefore absent on a server, hence
		// the null check below.
		int viewType = Application.isServer() ?
				NetworkSettingsComposite.SHOW_GENERATE_PASSWORD :
				NetworkSettingsComposite.SHOW_SERVER_SELECTION;
		view = new NetworkSettingsComposite(parent, viewType);

		view.getPasswordDisplayText().setText(Preferences.getInstance().getNetworkClientsPassword());

		if (Application.isClient()) {
			view.setNetworkStatus(getServerHostName(), NetworkClient.getSharedNetworkClient().isConnected());
		}

		if (view.getChangeServerButton() != null) {
			view.getChangeServerButton().addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					handleChangeServerClicked();
				}
			});
		}

		view.getChangePasswordButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleChangePasswordClicked();
			}
		});

		// Unregisters this controller from NotificationCenter once the panel is disposed.
		view.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleViewDisposed();
			}
		});

		view.setSavePasswordCallback(new Runnable() {
			@Override
			public void run() {
				handleSavePasswordClicked();
			}
		});

		TableViewer tableViewer = view.getNodesTableViewer();
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new NodesTableLabelProvider());
		tableViewer.setUseHashlookup(true);
		refreshNetworkNodes();

		// The observer method is named by a string, so renaming handleNodesChanged requires
		// changing both registrations.
		NotificationCenter.defaultCenter()
			.addObserver(this, "handleNodesChanged", "NetworkNodeColorDidChangeNotification", null);
		NotificationCenter.defaultCenter()
			.addObserver(this, "handleNodesChanged", "NetworkNodeNameDidChangeNotification", null);
	}

	/**
	 * Returns the live server node's name, or its id if the name is null or empty. With no server
	 * node, it uses the name stored in NetworkNodeColorManager, and failing that the preferred
	 * server address from Preferences.
	 */
	private static String getServerHostName() {
		String name = Preferences.getInstance().getPreferredServerAddress();
		NetworkNode serverNode = NetworkManager.getSharedNetworkManager().getServerNode();
		if (serverNode != null) {
			name = serverNode.getName();
			if (name == null || name.isEmpty()) {
				name = serverNode.getId();
			}
		} else {
			String serverName = NetworkNodeColorManager.getInstance().getServerNodeName();
			if (serverName != null) {
				name = serverName;
			}
		}

		return name;
	}

	private void handleViewDisposed() {
		NotificationCenter.defaultCenter().removeObserver(this);
	}


	private void handleChangeServerClicked() {
		// executeAndWait blocks until the server lookup finishes or is cancelled. A cancel aborts
		// silently, while a null or empty result shows an error dialog instead of the selection
		// window.
		ClientConnectionWorkflow.LookupServersTask lookupServersTask = new ClientConnectionWorkflow.LookupServersTask("Looking for ReadyShipper servers", 1);
		TaskProgressDialog.executeAndWait(lookupServersTask.asBackgroundTask(),
			true, null, false, null, TaskProgressDialog.SPINNER);
		if (lookupServersTask.wasCancelled()) {
			return;
		}

		Map<InetAddress, String> foundServers = lookupServersTask.getResult();
		if (foundServers == null || foundServers.isEmpty()) {
			Application.getSharedApplication().displayErrorDialog(
					"No ReadyShipper servers found.\n\n" + ClientConnectionWorkflow.defaultErrorMessage,
					true);
			return;
		}

		ServerSelectionShellController controller = new ServerSelectionShellController(
				view.getShell(), foundServers);
		controller.setServerSelectedCallback(new Runnable() {
			@Override
			public void run() {
				handleServerSelected();
			}
		});
		controller.setVisible(true);
	}

	/**
	 * The restart prompt appears only when a preferred server address is set after selection; an
	 * empty address means nothing is offered.
	 */
	private void handleServerSelected() {
		if (!Preferences.getInstance().getPreferredServerAddress().isEmpty()) {
			int result = SStandardDialog.displayConfirmDialog(
				"Please restart ReadyShipper to connect to selected server. Quit now?");
			if (result == SWT.YES) {
				Application.maybeQuit();
			}
		}
	}

	private void handleChangePasswordClicked() {
		view.setPasswordEditEnabled(true);
	}

	/**
	 * The sheet is closed first. An empty password is rejected by restoring the stored value into
	 * the display field; any other value is saved to Preferences.
	 */
	private void handleSavePasswordClicked() {
		view.setPasswordEditEnabled(false);

		String newPassword = view.getPasswordDisplayText().getText();
		if (newPassword.isEmpty()) {
			view.getPasswordDisplayText().setText(Preferences.getInstance().getNetworkClientsPassword());
		} else {
			Preferences.getInstance().setNetworkClientsPassword(newPassword);
		}
	}


	@CallbackTarget
	public void handleNodesChanged(Notification notification) {
		// The refresh is posted through SwtThread.asyncExec and runs later, not inside the
		// notification call.
		SwtThread.asyncExec(new Runnable() {
			public void run() {
				refreshNetworkNodes();
			}
		});
	}

	/**
	 * For example, with map keys {A, B, C}, A as this node, B connected and named "Zed", and C
	 * disconnected and named "Alpha", the rows come out A, B, C, because connection state is
	 * compared before name. This node's row is built even when its id is not in the map.
	 */
	private void refreshNetworkNodes() {
		Map<String, String> nodesToColorsMap = NetworkNodeColorManager.getInstance().getNodesToColorsMap();
		Set<String> allNodes = new HashSet<>(nodesToColorsMap.keySet());

		NetworkNode thisNode = NetworkManager.getSharedNetworkManager().getNode();
		NodesTableRowData thisNodeData = createNodesTableRowData(thisNode.id);
		// Removed so this node is not listed a second time among the others.
		allNodes.remove(thisNode.id);

		// Math.max keeps the capacity at 0 for an empty map instead of -1, which ArrayList would
		// reject.
		List<NodesTableRowData> otherNodes = new ArrayList<>(Math.max(0, nodesToColorsMap.size() - 1));
		for (String nodeId : allNodes) {
			otherNodes.add(createNodesTableRowData(nodeId));
		}

		List<NodesTableRowData> tableInput = new ArrayList<>(nodesToColorsMap.size());
		tableInput.add(thisNodeData);
		Collections.sort(otherNodes, new Comparator<NodesTableRowData>() {
			@Override
			public int compare(NodesTableRowData d1, NodesTableRowData d2) {
				if (d1.isConnected && !d2.isConnected)
					return -1;
				if (d1.isConnected == d2.isConnected)
					return d1.name.compareTo(d2.name);
				return 1;
			}
		});
		tableInput.addAll(otherNodes);

		view.getNodesTableViewer().setInput(tableInput);

		// Flushes cached sizes and lays out every descendant, so the unscrollable table's grid
		// cell can take the height of the new rows.
		view.layout(true, true);
	}

	private static NodesTableRowData createNodesTableRowData(String nodeId) {
		NetworkNode node = NetworkManager.getSharedNetworkManager().getNodeById(nodeId);
		// A node counts as connected only if NetworkManager currently knows its id. Otherwise its
		// name comes from the colour manager, the id is used when no name is found, and the
		// address is empty.
		boolean connected = node != null;

		String nodeName = connected ? node.getName() : NetworkNodeColorManager.getInstance().getNameByNodeId(nodeId);
		if (nodeName == null || nodeName.isEmpty()) {
			nodeName = nodeId;
		}

		String nodeAddress = getHostnameAndAddress(node);
		String status = connected ? "Connected" : "Disconnected";

		return new NodesTableRowData(NetworkNodeColorManager.getInstance().getColorByNodeId(nodeId),
				nodeName, nodeAddress, status, connected);
	}

	private static String getHostnameAndAddress(@Nullable NetworkNode node) {
		if (node != null) {
			if (node.isThisNode()) {
				return "(this node)";
			}
			if (node.address != null) {
				String hostname = node.address.getHostName();
				String address = node.address.getAddress().getHostAddress();
				if (hostname.equalsIgnoreCase(address)) {
					return hostname;
				}
				return hostname + " / " + address;
			}
		}
		return "";
	}



	/**
	 * Immutable row value. color is a hex string or null.
	 */
	private static class NodesTableRowData {
		private final String color;
		private final String name;
		private final String address;
		private final String status;
		private final boolean isConnected;

		private NodesTableRowData(String color, String name, String address, String status, boolean connected) {
			this.color = color;
			this.name = name;
			this.address = address;
			this.status = status;
			this.isConnected = connected;
		}
	}


	/**
	 * Column indexes follow the order in which the composite creates its columns: colour, name,
	 * address, status. Every cell of a disconnected row is drawn in gray.
	 */
	private class NodesTableLabelProvider extends StyledCellLabelProvider {
		private final Font boldFont =
				JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);

		@Override
		public void update(ViewerCell cell) {
			NodesTableRowData rowData = (NodesTableRowData)cell.getElement();

			if (!rowData.isConnected) {
				cell.setForeground(view.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			}

			switch (cell.getColumnIndex()) {
				case 0:
					if (rowData.color != null) {
						cell.setBackground(Colors.getInstance().colorWithHexString(rowData.color));
					} else {
						// A null background restores the default, so a reused cell keeps no colour
						// from an earlier row.
						cell.setBackground(null);
					}
					break;

				case 1:
					cell.setFont(boldFont);
					cell.setText(rowData.name);
					break;

				case 2:
					cell.setText(rowData.address);
					break;

				case 3:
					cell.setText(rowData.status);
					break;
			}
		}
	}
}
