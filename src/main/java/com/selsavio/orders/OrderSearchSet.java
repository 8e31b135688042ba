/*
 * A search over the orders table that adds LEFT JOINs to addresses, boxes, items and relations
 * only when the query refers to them, and carries an optional predicate that takes part in
 * equality.
 */
package com.selsavio.orders;

import com.google.common.base.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderSearchSet extends SearchSet {
    private boolean joinRelations;
    @Nullable
    private Predicate predicate;

    public OrderSearchSet(String nBase) {
        super("orders", nBase);
    }

    @Override
    public String getFrom() {
        String baseFrom = super.getFrom();
        // We have some additional tables..
        final String whereAndOrder = where + getGroupBy() + orderby;
        if (whereAndOrder.contains("ship_from_address"))
            baseFrom += " LEFT JOIN addresses ship_from_address ON (orders.trueid=ship_from_address.trueid AND ship_from_address.type=\"f\")";
        if (whereAndOrder.contains("ship_to_address"))
            baseFrom += " LEFT JOIN addresses ship_to_address ON (orders.trueid=ship_to_address.trueid AND ship_to_address.type=\"s\")";
        if (whereAndOrder.contains("bill_to_address"))
            baseFrom += " LEFT JOIN addresses bill_to_address ON (orders.trueid=bill_to_address.trueid AND bill_to_address.type=\"b\")";
        if (whereAndOrder.contains("any_random_box"))
            baseFrom += " LEFT JOIN boxes any_random_box ON (orders.trueid=any_random_box.trueid)";
        if (whereAndOrder.contains("any_random_item"))
            baseFrom += " LEFT JOIN items any_random_item ON (orders.trueid=any_random_item.trueid)";
        // The relations join is driven by the flag alone, not by the query text.
        if (isJoinRelations())
            baseFrom += " LEFT JOIN order_relations ON (orders.unique_id = order_relations.to_unique_id)";
        return baseFrom;
    }

    @Override
    @NotNull
    public OrderSearchSet copy() {
        try {
            return (OrderSearchSet) clone();
        } catch (CloneNotSupportedException e) {
            // Turns a failed clone into an unchecked exception, so copy declares no checked
            // exceptions.
            throw new RuntimeException("Unable to create a copy of searchset");
        }
    }

    @Nullable
    public Predicate getPredicate() {
        return predicate;
    }

    public boolean isJoinRelations() {
        return joinRelations;
    }

    public void setJoinRelations(final boolean joinRelations) {
        this.joinRelations = joinRelations;
    }

    public void setPredicate(@Nullable Predicate predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean equals(@NotNull SearchSet b) {
        if (!super.equals(b)) {
            return false;
        }
        // The base comparison runs first; joinRelations is not compared.
        if (!(b instanceof OrderSearchSet)) {
            return false;
        }
        final OrderSearchSet other = (OrderSearchSet) b;
        final Predicate otherPredicate = other.getPredicate();
        // Two sets without predicates are equal; otherwise this set's predicate must be present
        // and equal to the other's.
        if (predicate == null && otherPredicate == null) {
            return true;
        }
        return predicate != null && predicate.equals(otherPredicate);
    }

}
