package com.selsavio.cordage.addressbook;

public class AddressBookMapManager {
}
