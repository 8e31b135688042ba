package com.selsavio.cordage.addressbook;

public class AddressBookMap {
}
