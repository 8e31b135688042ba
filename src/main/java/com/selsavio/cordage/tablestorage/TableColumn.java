package com.selsavio.cordage.tablestorage;

public class TableColumn {
}
