/*
 * Supplies a read-only inspector row named "Linked Orders" whose value is an empty string; it acts
 * as a parent node for an order's relations. Its children are the parent-relation row when one
 * exists, followed by child-relation rows grouped by the relation types OrderService returns.
 * Every child row is given this row's order through setOrder.
 */
package com.selsavio.ui.orders;

import com.google.common.collect.Multimap;
import com.selsavio.cordage.orders.OrderRelation;
import com.selsavio.cordage.orders.OrderRelationType;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.orders.OrderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkedOrdersInspectorRow extends OrderInspectorRow {

    public static final String NAME = "Linked Orders";

    @Override
    @NotNull
    public String getName() {
        return NAME;
    }

    /**
     * Checks the same two sources getChildren reads, the parent relation and the child relations,
     * so it is true exactly when getChildren would return rows.
     */
    public boolean hasChildren() {

        return getOrder() != null &&
               (getOrder().getChildRelations().size() > 0 || getOrder().getParentRelation() != null);
    }

    @Nullable
    public Object getValue() {
        return "";
    }

    @NotNull
    public Class getValueClass() {
        return String.class;
    }

    public boolean isEditableSpecific() {
        return false;
    }

    @Override
    @NotNull
    public InspectorRowProvider[] getChildren() {
        // Returns an empty array rather than null when no order is set, as the NotNull contract
        // requires.
        if (getOrder() == null) {
            return new InspectorRowProvider[0];
        }

        Multimap<OrderRelationType, OrderRelation> relationsByRelationType =
                OrderService.getChildRelationsByOrderRelationType(getOrder());

        List<OrderInspectorRow> links = new ArrayList<OrderInspectorRow>();

        if (getOrder().getParentRelation() != null) {
            OrderInspectorRow parentLink =
                    new OrderRelationInspectorRow(getOrder().getParentRelation(), true, null);
            parentLink.setOrder(getOrder());
            links.add(parentLink);
        }

        for (OrderRelationType relationType : relationsByRelationType.keySet()) {
            Collection<OrderRelation> relations = relationsByRelationType.get(relationType);
            // Numbers restart for each type and are only used when a type has more than one
            // relation. Two relations of one type get 1 and 2, while a lone relation gets null.
            boolean needsNumber = relations.size() > 1;
            int number = 1;

            for (OrderRelation relation : relations) {
                OrderRelationInspectorRow link =
                        new OrderRelationInspectorRow(relation, false, needsNumber ? number : null);
                link.setOrder(getOrder());
                links.add(link);
                number++;
            }
        }

        return links.toArray(new InspectorRowProvider[links.size()]);
    }

}
