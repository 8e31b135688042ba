package com.selsavio.cordage.orders;

import com.selsavio.cordage.model.DatabaseModelEntry;

public class OrderBoxCustomField extends DatabaseModelEntry<OrderBoxCustomField> {
}
