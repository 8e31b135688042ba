package com.selsavio.cordage.orders;

import com.selsavio.cordage.model.DatabaseModelEntry;

public class OrderItem extends DatabaseModelEntry<OrderItem> {
}
