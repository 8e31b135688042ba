/*
 * First wizard page, which renders the mapping model's intro text as HTML in a browser widget
 * filling the page. getView builds a fresh composite on each call and keeps the latest in view.
 */
package com.selsavio.mapwizard;

import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class IntroPageController extends SwtWizardPage {
    private static Logger log = Logger.getLogger(IntroPageController.class);

    private IntroPageComposite view;

    public IntroPageController(MappingWizard wizard) {
        super(wizard);
    }

    private class IntroPageComposite extends Composite {
        public IntroPageComposite(Composite parent) {
            super(parent, SWT.NONE);
            setLayout(new FillLayout());

            Browser browser;
            try {
                browser = new Browser(this, SWT.NONE);
            } catch (SWTError e) {
                // Without a usable native browser the SWTError is logged and the page is left
                // empty rather than aborting the wizard.
                log.error(e, e);
                return;
            }

            browser.setText(((MappingWizard) wizard).getMappingModel().getIntroText());

            // Stops the browser inheriting the parent's background so the white set below shows.
            browser.setBackgroundMode(SWT.INHERIT_NONE);
            Color white = new Color(getDisplay(), 255, 255, 255);
            browser.setBackground(white);
        }

        @Override
        public void dispose() {
            super.dispose();
        }

    }        
    
    @Override
    public Composite getView(Composite parent) {
        view = new IntroPageComposite(parent);
        return view;
    }

    @Override
    public String getTitle() {
        return "Introduction";
    }

}
