/*
 * Copies each row of a table source into a new order address, using the address book map to decide
 * which column feeds which field. It saves each address that ends up set, then runs a duplicate
 * sweep over the address table. run drives the pass: it reads the column map once, walks the rows
 * in order through processRow, and reports the imported and deleted counts to the message console.
 */
package com.selsavio.ui.addressbook;

import com.selsavio.cordage.addressbook.AddressBookMap;
import com.selsavio.cordage.mapwizard.LinkDestination;
import com.selsavio.cordage.tablestorage.NoSuchRowException;
import com.selsavio.cordage.tablestorage.TableSource;
import com.selsavio.cordage.tablestorage.UndefinedColumnException;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderAddressPeer;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AddressBookTableDataImporter {
    private AddressBookMap addressBookMap;
    private TableSource table;
    private Map<LinkDestination, String> map;
    private int importedCount = 0;
    private int duplicates = 0;

    public AddressBookTableDataImporter(AddressBookMap addressBookMap, TableSource ts) {
        this.addressBookMap = addressBookMap;
        table = ts;
    }

    public void run() {
        map = addressBookMap.getOrderDataMap();
        importedCount = 0;
        // A row whose column or row lookup fails is skipped after its stack trace is printed, and
        // the loop goes on. A failed save is rethrown unchecked instead, which ends the whole run
        // before deduplication.
        for (int row = 0; row < table.getNumberOfRows(); row++)
            processRowWithExceptions(row);
        // The sweep covers every address whose trueid is null, not only the rows just imported, so
        // the deleted count can include older entries.
        deleteAllDuplicates();

        MessageConsole.addLineToHeader("Import Error", "Address Book Import", importedCount + " contacts were imported from address book");
        if (duplicates > 0)
            MessageConsole.addLineToHeader("Import Error", "Address Book Warning", duplicates + " duplicate contacts deleted");
    }

    private void deleteAllDuplicates() {
        AddressesDuplicatesDeletionCommand c = new AddressesDuplicatesDeletionCommand();
        c.run();
        duplicates = c.getDuplicatesCount();
    }

    private void processRowWithExceptions(int row) {
        try {
            processRow(row);
        } catch (UndefinedColumnException e) {
            e.printStackTrace();
        } catch (NoSuchRowException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an unset string when the destination has no linked column in the map. Otherwise it
     * reads that column in the given row and trims it.
     */
    @NotNull
    private DBString getLinkedValue(TableSource csp, int row, Map<LinkDestination, String> map, LinkDestination link) throws UndefinedColumnException, NoSuchRowException {
        if (map.get(link) == null)
            return DBString.of();
        return DBString.of(csp.getValue(row, map.get(link)).trim(), true);
    }

    private void processRow(int row) throws UndefinedColumnException, NoSuchRowException {
        OrderAddress address = new OrderAddress();
        // Both names start as empty values, so they are defined even when no name column is
        // linked.
        address.setNameFirst(DBString.of());
        address.setNameLast(DBString.of());

        // The full-name column is split first so that separate first- and last-name columns, when
        // set, override its parts. For example, full name "Mr. John Smith" with first-name column
        // "Jon" gives first "Jon" and last "Smith".
        DBString fullName = getLinkedValue(table, row, map, AddressBookMap.FULL_NAME);
        if (fullName.isSet()) {
            FullName name = new FullName(fullName.toString());
            address.setNameFirst(DBString.of(name.getFirstName()));
            address.setNameLast(DBString.of(name.getLastName()));
        }

        DBString firstName = getLinkedValue(table, row, map, AddressBookMap.FIRST_NAME);
        if (firstName.isSet())
            address.setNameFirst(firstName);

        DBString lastName = getLinkedValue(table, row, map, AddressBookMap.LAST_NAME);
        if (lastName.isSet())
            address.setNameLast(lastName);

        address.setCompany(getLinkedValue(table, row, map, AddressBookMap.COMPANY));
        address.setEmail(getLinkedValue(table, row, map, AddressBookMap.EMAIL));
        address.setPhone(getLinkedValue(table, row, map, AddressBookMap.PHONE));
        address.setAddress1(getLinkedValue(table, row, map, AddressBookMap.ADDRESS));
        address.setAddressApt(getLinkedValue(table, row, map, AddressBookMap.ADDRESS_APT));
        address.setCity(getLinkedValue(table, row, map, AddressBookMap.CITY));

        address.setState(getLinkedValue(table, row, map, AddressBookMap.STATE_NAME));
        // The state abbreviation column is read only when the state name column produced nothing.
        if (address.getState().isEmpty())
            address.setStateByAbbreviation(getLinkedValue(table, row, map, AddressBookMap.STATE_ABBR));

        address.setCountryString(getLinkedValue(table, row, map, AddressBookMap.COUNTRY));

        address.setZip(getLinkedValue(table, row, map, AddressBookMap.ZIP));

        // Only addresses that report isSet are saved and counted.
        if (address.isSet()) {
            try {
                OrderAddressPeer.getInstance().save(address);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            Logger.getLogger("trace").debug("Imported " + address);
            importedCount++;
        }
    }
}
