/*
 * Writes a three-row contacts CSV with one row repeated, maps its columns onto address book fields
 * and runs the importer over the fully parsed file. It then looks the contacts up through the
 * proposal provider by last name and by first name. The map refers to the CSV's header names, so
 * the file's first line must keep those names.
 */
package com.selsavio.ui.createorder;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.addressbook.AddressBookMap;
import com.selsavio.cordage.tablestorage.CSVParser;
import com.selsavio.orders.OrderAddress;
import com.selsavio.ui.addressbook.AddressBookTableDataImporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The address book: contacts imported from a CSV file through an address book map, then offered
 * by the create-order window as the name is typed.
 */
public class AddressBookTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void importedContactsAreLookedUp() throws Exception {
		File csv = File.createTempFile("contacts", ".csv");
		// The first two data rows are identical, and the first row's street contains the word
		// "Pierre".
		Files.write(csv.toPath(), ("Name,Street,Town,ST,Zip,Country\n"
				+ "Marie Curie,11 Rue Pierre,Boston,MA,02110,US\n"
				+ "Marie Curie,11 Rue Pierre,Boston,MA,02110,US\n"
				+ "Pierre Dupont,5 Main St,Denver,CO,80202,US\n").getBytes(StandardCharsets.UTF_8));
		AddressBookMap map = new AddressBookMap("Contacts");
		map.setCSV(true);
		map.define(AddressBookMap.FULL_NAME, "Name");
		map.define(AddressBookMap.ADDRESS, "Street");
		map.define(AddressBookMap.CITY, "Town");
		map.define(AddressBookMap.STATE_ABBR, "ST");
		map.define(AddressBookMap.ZIP, "Zip");
		map.define(AddressBookMap.COUNTRY, "Country");
		// what the import task does with the file picked in its dialog
		CSVParser parser = new CSVParser(csv.getPath());
		// parseFully runs before the parser is handed to the importer.
		parser.parseFully();
		new AddressBookTableDataImporter(map, parser).run();

		// 3 puts the caret at the end of "Cur"; getting one proposal means the repeated row yields
		// a single contact.
		IContentProposal[] proposals = new AddressContentProposalProvider(
				AddressContentProposalProvider.SourceField.LAST_NAME).getProposals("Cur", 3);
		assertEquals(1, proposals.length);
		OrderAddress curie = ((AddressProposal) proposals[0]).getAddress();
		// The full name is split at the space into first and last name, and the zip keeps its
		// leading zero.
		assertEquals("Marie Curie 11 Rue Pierre Boston 02110", curie.getNameFirst() + " " + curie.getNameLast() + " "
				+ curie.getAddress1() + " " + curie.getCity() + " " + curie.getZip());
		// A first-name lookup of "Pie" finds only the second contact, although the first contact's
		// street holds a word with those letters.
		assertEquals(1, new AddressContentProposalProvider(
				AddressContentProposalProvider.SourceField.FIRST_NAME).getProposals("Pie", 3).length);
	}
}
