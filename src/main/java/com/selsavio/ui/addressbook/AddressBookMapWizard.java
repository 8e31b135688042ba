/*
 * Defines the wizard that builds an address book map. The user goes through four pages in order:
 * an intro, a source choice, linking source columns to the address book fields, and naming the
 * map. On finish the map is handed to the address book map manager to be stored.
 */
package com.selsavio.ui.addressbook;

import com.selsavio.cordage.addressbook.AddressBookMap;
import com.selsavio.cordage.addressbook.AddressBookMapManager;
import com.selsavio.mapwizard.IntroPageController;
import com.selsavio.mapwizard.LinkPageController;
import com.selsavio.mapwizard.MappingWizard;
import com.selsavio.mapwizard.PickSourceController;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class AddressBookMapWizard extends MappingWizard {

    public AddressBookMapWizard(String title, boolean modal, Shell parent, AddressBookMap map) {
        super(title, modal, parent, map);
    }

    @NotNull
    @Override
    protected SwtWizardPage[] getPages() {
        return new SwtWizardPage[]{
                new IntroPageController(this),
                new PickSourceController(this),
                new LinkPageController(this, AddressBookMap.fields, "Address book fields"),
                new OptionsController(this)
        };
    }

    /**
     * Returns true only when the manager accepts the map. Any exception from addMap is shown to
     * the user in an error dialog and gives false.
     */
    @Override
    protected boolean finishWizard() {
        AddressBookMap map = (AddressBookMap) getMappingModel();
        try {
            AddressBookMapManager.getInstance().addMap(map);
            return true;
        } catch (Exception e) {
            SStandardDialog.displayErrorDialog("The map couldn't be saved. Check it's name.", true);
            return false;
        }
    }
}
