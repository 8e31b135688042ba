/*
 * Builds an address book map for a two-row ODBC table by stepping through the wizard's pages,
 * imports the table with the map saved under the name typed there, and checks the contacts are
 * offered by last name. The wizard's pages are driven in order on the UI thread, while the import
 * task and the proposal lookups run on the test thread.
 */
package com.selsavio.ui.addressbook;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.addressbook.AddressBookMap;
import com.selsavio.cordage.addressbook.AddressBookMapManager;
import com.selsavio.mapwizard.MapWizardSteps;
import com.selsavio.odbc.OdbcTestSteps;
import com.selsavio.ui.createorder.AddressContentProposalProvider;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Address Book Import: a map of an ODBC table made in the address book map wizard, then the
 * table's contacts imported with it and offered as a name is typed.
 */
public class AddressBookImportTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void contactsOfAnOdbcTableAreImported() throws Exception {
		// The data source "crm" gets a table whose column names differ from the address field
		// names, so each link below is needed.
		OdbcTestSteps.dataSource("crm", "CREATE TABLE people (FullName VARCHAR(60), Street VARCHAR(60), Town VARCHAR(40), ST CHAR(2), Zip VARCHAR(10))",
				"INSERT INTO people VALUES ('Grace Hopper', '1 Navy Way', 'Arlington', 'VA', '22201'), ('Linus Pauling', '2 Oak St', 'Portland', 'OR', '97201')");
		final AddressBookMapWizard wizard = new AddressBookMapWizard("Address Book Map Wizard", false, null, new AddressBookMap("Unnamed"));
		MapWizardSteps.pickOdbcTable(wizard, "crm", "people");
		// The steps must run in this order: the table page, the field links, then the options
		// page, where the map's name is typed before the last step.
		SwtThread.syncExec(new Runnable() {
			public void run() {
				wizard.goToNextPage();
				MapWizardSteps.link("Address Book Map Wizard", "Full Name", "FullName");
				MapWizardSteps.link("Address Book Map Wizard", "Address", "Street");
				MapWizardSteps.link("Address Book Map Wizard", "City", "Town");
				MapWizardSteps.link("Address Book Map Wizard", "State Abbreviation", "ST");
				MapWizardSteps.link("Address Book Map Wizard", "Zip", "Zip");
				wizard.goToNextPage();
				((OptionsController) wizard.getCurrentPage()).view.mapNameText.setText("CRM");
				wizard.goToNextPage();
			}
		});
		// what the Address Book Import window's Import button runs with the map chosen there
		AddressBookImportTask task = new AddressBookImportTask();
		// mapForName finds the map only if the wizard's last step saved it under "CRM".
		task.addressBookMap = AddressBookMapManager.getInstance().mapForName("CRM");
		task.run();

		// getProposals takes the typed text and the caret position; "Hopp" has four characters, so
		// 4 puts the caret at its end.
		IContentProposal[] hopper = new AddressContentProposalProvider(
				AddressContentProposalProvider.SourceField.LAST_NAME).getProposals("Hopp", 4);
		assertEquals(1, hopper.length);
		// Runs of whitespace are collapsed before comparing, and the state appears spelled out
		// although the column holds its two-letter abbreviation.
		assertEquals("Grace Hopper 1 Navy Way Arlington, Virginia 22201", hopper[0].getDescription().replaceAll("\\s+", " ").trim());
		// The second row is found too, by the start of its last name.
		assertEquals(1, new AddressContentProposalProvider(
				AddressContentProposalProvider.SourceField.LAST_NAME).getProposals("Paul", 4).length);
	}
}
