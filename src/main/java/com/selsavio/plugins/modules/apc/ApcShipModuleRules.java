/*
 * Lists the checks an order must pass before APC can ship it, adding APC-specific rules to the
 * base shipping rules. Each rule appends errors or warnings to the shared issues list rather than
 * stopping, so one order can collect several issues at once. The checks cover the content type,
 * both addresses, the postal code, and whether the shipment leaves the United States for a foreign
 * destination.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.data.InspectorLink;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.OrderIssue;
import com.selsavio.cordage.plugins.OrderIssueRule;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderAddressService;
import com.selsavio.orders.OrderFieldDescriptions;
import com.selsavio.orders.OrderService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ApcShipModuleRules extends ShippingModuleRules {

  @Override
  @NotNull
  public List<OrderIssueRule> rules() {
    List<OrderIssueRule> rules = new ArrayList<OrderIssueRule>();
    // Base rules come first, so their issues are listed ahead of the APC ones.
    rules.addAll(super.rules());
    rules.add(new ContentTypeRule());
    rules.add(new OrderAddressRule());
    rules.add(new InternationalOnlyShipmentRule());
    rules.add(new DeclaredValueRule());
    rules.add(new UnitPriceAndWeightRule());
    return rules;
  }

  static class ContentTypeRule extends OrderIssueRule<Order> {
    @Override
    protected void collectIssuesFor(@NotNull Order order, @NotNull List<OrderIssue> issues) {
      // An empty effective content type is an error, reported as required for international
      // shipments.
      if (OrderService.getEffectiveContentType(order).isEmpty()) {
        issues.add(OrderIssue.with().error()
                             .message("International shipments require a Content Type.")
                             .at(OrderFieldDescriptions.getEffectiveContentTypeFieldDescription()));
      }
    }
  }

  static class OrderAddressRule extends OrderIssueRule<Order> {
    @Override
    protected void collectIssuesFor(@NotNull Order order, @NotNull List<OrderIssue> issues) {
      if (order.getEffectiveFromAddress() == null) {
        issues.add(OrderIssue.with().error()
                             .message("Missing From address.")
                             .at(OrderFieldDescriptions.fromAddressFieldDescription));
      }

      OrderAddress shippingAddress = order.getShippingAddress();
      if (shippingAddress == null) {
        issues.add(OrderIssue.with().error()
                             .message("Missing Shipping address.")
                             .at(OrderFieldDescriptions.shippingAddressFieldDescription));
      }
      // Only checked when a shipping address exists, so a missing address yields one error and not
      // also a postal code warning. A null zip and an empty or NA zip both raise a warning, not an
      // error.
      if (shippingAddress != null && (shippingAddress.getZip() == null || shippingAddress.getZip().isEmptyOrNA())) {
        issues.add(OrderIssue.with().warning()
                             .message("Missing postal code in shipping address.")
                             .at(OrderFieldDescriptions.shippingAddressFieldDescription));
      }
    }
  }

  static class InternationalOnlyShipmentRule extends OrderIssueRule<Order> {
    @Override
    protected void collectIssuesFor(@NotNull Order order, List<OrderIssue> issues) {
      OrderAddress destination = order.getShippingAddress();
      InspectorLink shipViaLink = InspectorLink.create(OrderFieldDescriptions.getShipViaFieldDescription(), order, order);

      // A domestic order going to a US address is rejected, and the early return skips the origin
      // check. The message links to the Ship Via and Ship To fields through their inspector paths.
      if (OrderService.isDomestic(order) && destination != null && OrderAddressService.getCountry(destination).isUS()) {
        InspectorLink shipToLink = InspectorLink.create(OrderFieldDescriptions.shippingAddressFieldDescription, order, order);
        String message =
          String.format(
            "APC Postal Logistics is only available for international orders. Change <a href='%s'>Ship Via</a> or <a href='%s'>Ship To</a> Address.",
            shipViaLink.getPath(), shipToLink.getPath());
        issues.add(OrderIssue.with().error().message(message));
        return;
      }

      OrderAddress origin = order.getEffectiveFromAddress();
      // A missing origin raises nothing here, since OrderAddressRule already reports it; an origin
      // outside the US is an error that links to Ship Via and Ship From.
      if (origin != null && !OrderAddressService.getCountry(origin).isUS()) {
        InspectorLink shipFromLink = InspectorLink.create(OrderFieldDescriptions.fromAddressFieldDescription, order, order);
        String message =
          String.format(
            "APC Postal Logistics is only available for shipments originating in the United States. Change <a href='%s'>Ship Via</a> or <a href='%s'>Ship From</a> Address.",
            shipViaLink.getPath(), shipFromLink.getPath());
        issues.add(OrderIssue.with().error().message(message));
      }
    }
  }
}
