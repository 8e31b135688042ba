/*
 * Drives the options page where the map is named. getView builds the composite, prepare copies the
 * model's current name into it, and next or previous writes the edited text back to the mapping
 * model.
 */
package com.selsavio.ui.addressbook;

import com.selsavio.cordage.mapwizard.RSMap;
import com.selsavio.mapwizard.MappingWizard;
import com.selsavio.util.gui.wizard.SwtWizard;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class OptionsController extends SwtWizardPage {

    private static Logger log = Logger.getLogger(OptionsController.class);

    OptionsComposite view;

    public OptionsController(SwtWizard wizard) {
        super(wizard);
    }

    @Override
    public Composite getView(Composite parent) {
        view = new OptionsComposite(parent, SWT.NONE);
        return view;
    }

    @Override
    protected void prepare() {
        // There is nothing to fill until getView has created the view.
        if (view == null) {
            return;
        }

        MappingWizard mwizard = (MappingWizard) wizard;
        RSMap map = mwizard.getMappingModel();
        view.mapNameText.setText(map.getName());
    }

    @Override
    protected boolean isNextAllowed() {
        // A name made only of whitespace blocks moving on, but next stores the text untrimmed.
        return !view.mapNameText.getText().trim().equals("");
    }

    @Override
    protected void next() {
        RSMap mappingModel = ((MappingWizard) wizard).getMappingModel();
        mappingModel.setName(view.mapNameText.getText());
    }

    @Override
    protected void previous() {
        // Going back also saves the typed name, so prepare shows it again on return.
        next();
    }

    @Override
    public String getTitle() {
        return "Options";
    }
}
