package com.selsavio.cordage.tablestorage;

public interface TableSource {
}
