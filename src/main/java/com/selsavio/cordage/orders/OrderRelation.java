package com.selsavio.cordage.orders;

import com.selsavio.cordage.model.DatabaseModelEntry;

public class OrderRelation extends DatabaseModelEntry<OrderRelation> {
}
