/*
 * Introduction page of the wizard, showing an HTML resource read from the jar in a browser-backed
 * composite.
 */
package com.selsavio.db.relocationwizard;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.CompositeWithBrowser;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public class PageRelocationIntro extends SwtWizardPage {

    private CompositeWithBrowser view;

    public PageRelocationIntro( DbRelocationWizard wizard ) {
        super( wizard );
    }

    @Override
    public Composite getView( Composite parent ) {
        view = new CompositeWithBrowser( parent );
        // set page contents
        String text = CoreUtil.readStringFromJar( getClass(), "RelocationIntro.html" );
        view.getBrowser().setText( text );
        return view;
    }

    @Override
    @NotNull
    public String getTitle() {
        return "Introduction";
    }
}
