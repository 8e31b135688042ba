/*
 * Routes the path part of "core" links and builds such links for other code. handleLink chooses by
 * prefix: settings links go to the settings composite, "open file/" opens the remainder as a file
 * URL, "inspect/<id>/<path>" activates an order editor at an inspector path, and "orders" links go
 * to OrdersController. Links that match none of these are ignored. The static builders turn box
 * and item inspector paths into order-level paths under "Boxes/" or "Items/" before delegating to
 * the Order overload from CoreLinkHandlerBase. The instance methods meet LinkManager by forwarding
 * to these statics.
 */
package com.selsavio.ui.messageconsole;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.config.ReferenceDefaultContent;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.CoreLinkHandlerBase;
import com.selsavio.cordage.util.LinkManager;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.util.Native;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CoreLinkHandler extends CoreLinkHandlerBase implements LinkManager {
	private static final Logger trace = Logger.getLogger("trace");

	public void handleLink(@NotNull String link) {
		if (link.startsWith("settings")) {
			// headAndTail drops the leading "settings" segment. A bare "settings" passes an empty
			// tail.
			String[] headAndTail = LinkHandler.headAndTail(link);
			handleSettingsLink(headAndTail[1]);
		}else if (link.startsWith("open file/")) {
			String[] parts = link.split("/", 2);
			Native.openURL("file://" + parts[1]);
		} else if (link.startsWith("inspect/")) {
			// A limit of 3 keeps the slashes inside the inspector path. For example,
			// "inspect/42/Boxes/Box 1/x" gives id 42 and path "Boxes/Box 1/x". A non-numeric id
			// throws NumberFormatException.
			String[] parts = link.split("/", 3);
			long trueid = new Long(parts[1]);
			String inspectorPath = parts[2];

			trace.info("Inspecting " + inspectorPath);
			OrdersController.getInstance().activateEditor(trueid, inspectorPath);
		} else if (link.startsWith("orders")) {
			String[] headAndTail = LinkHandler.headAndTail(link);
			OrdersController.getInstance().handleLink(headAndTail[1]);
		}
	}

	public void handleSettingsLink(@NotNull String link) {
		MainFrame.getInstance().getPageComposite().getSettingsComposite().handleLink(link);
	}

	/**
	 * Chooses the overload by runtime type. Any other type raises IllegalStateException.
	 */
	public static @NotNull String getInspectLink(Object o, @NotNull String inspectorPath) {
		if (o instanceof Order) return getInspectLink((Order) o, inspectorPath);
		if (o instanceof OrderBox) return getInspectLink((OrderBox) o, inspectorPath);
		if (o instanceof OrderItem) return getInspectLink((OrderItem) o, inspectorPath);
		throw new IllegalStateException("Target object should be either Order, OrderBox or OrderItem, but " + o.getClass() + " was passed.");
	}

	public static @NotNull String getInspectLink(@NotNull OrderBox b, @NotNull String inspectorPath) {
		// A leading slash is dropped so the prefix check and the built path both see a relative
		// path.
		if (inspectorPath.startsWith("/")) inspectorPath = inspectorPath.substring(1);
		if (!inspectorPath.startsWith("Boxes/")) {
			// Box numbers start at 0 but paths name them from 1. For example, box 0 with
			// "/Shipping/x" becomes "Boxes/Box 1/Shipping/x". A path already under "Boxes/" passes
			// through unchanged, so applying this twice does not add a second prefix.
			inspectorPath = String.format("Boxes/Box %d/%s", b.getBoxNumber().intValue() + 1, inspectorPath);
		}
		return getInspectLink(b.getOrder(), inspectorPath);
	}

	public static @NotNull String getInspectLink(@NotNull OrderItem item, @NotNull String inspectorPath) {
		if (inspectorPath.startsWith("/")) inspectorPath = inspectorPath.substring(1);
		if (!inspectorPath.startsWith("Items/")) {
			// For example, the item at index 2 with "nature:OrderItem.quantity" becomes
			// "Items/Order.items[2]/nature:OrderItem.quantity".
			inspectorPath = String.format("Items/Order.items[%d]/%s", item.getIndexInTheOrder(), inspectorPath);
		}
		return getInspectLink(item.getBox().getOrder(), inspectorPath);
	}

	public static @NotNull String getOpenFileLink(String absolutePath) {
		// Percent and plus signs in the path are escaped, since LinkHandler URL-decodes the link before routing.
		return "http://readyshipper/core/open file/" + absolutePath.replace("%", "%25").replace("+", "%2B");
	}

	/**
	 * Maps each reference kind to the inspector row that edits it. Box-level kinds use box 0 and
	 * item-level kinds use item 0. Kinds not listed return null. Box 0 is fetched before the
	 * switch, whatever the kind.
	 */
	public static @Nullable String getInspectorLinkForReference(ReferenceDefaultContent referenceDefaultContent,@NotNull Order o) {
		OrderBox box = o.getBox(0);
		switch (referenceDefaultContent) {

			case ORDER_NUMBER:
				return getInspectLink(o, "class:OrderInspectorRowNumericID");
			case PO_NUMBER:
				return getInspectLink(o, "Custom Values/class:OrderInspectorRowPoNo");
			case PRIMARY_ID:
				return getInspectLink(o, "class:OrderInspectorRowPrimaryID");
			case CUSTOMER_NUMBER:
				return getInspectLink(o, "Custom Values/class:OrderInspectorRowCustomerNo");

			case QUANTITY:
				return getInspectLink(o.getItem(0), "nature:OrderItem.quantity");

			case DESCRIPTION:
				return getInspectLink(box, "Shipping/nature:OrderBox.Description");

			case MESSAGE:
				return getInspectLink(o, "class:OrderInspectorRowMessage");

			case CUSTOM_TERMS_AND_CONDITIONS:
				return getInspectLink(o, "class:OrderInspectorRowCustomTermsAndConditions");

			case CUSTOM_1:
				return getInspectLink(o, "Custom Values/name:Custom 1");

			case CUSTOM_2:
				return getInspectLink(o, "Custom Values/name:Custom 2");

			case GIFT:
				return getInspectLink(o, "Shipping/name:Gift");

			case PARTNO:
				return getInspectLink(o.getItem(0), "nature:OrderItem.partNumber");

		}
		return null;
	}

	/**
	 * The LinkManager methods below delegate to the static builders.
	 */
	public String getLink(Object o, String inspectorPath) {
		return getInspectLink(o, inspectorPath);
	}

	public @NotNull String getFileLink(@NotNull String absolutePath) {
		return getOpenFileLink(absolutePath);
	}

	public String getLinkForReference(ReferenceDefaultContent referenceDefaultContent, Order o) {
		return getInspectorLinkForReference(referenceDefaultContent,o);
	}
}
