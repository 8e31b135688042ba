/*
 * Extends the Stamps account-create view with Express 1 controls: an optional pair of radio
 * buttons for Endicia or Stamps.com, and a promo area with a wrapping link and a clickable banner
 * label. The controller reads the radio buttons directly through the public fields, which stay
 * null when HIDE_ACCOUNT_TYPE_CHOICE is set. The controller also sets the banner image and
 * attaches the click listener.
 */
package com.selsavio.express1.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.stamps.ui.StampsAccountCreateView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class Express1AccountCreateView extends StampsAccountCreateView {

	protected Label promoBanner;
	/**
	 * This field and stampsService remain null when the account-type choice is hidden, so callers
	 * check them before use.
	 */
	public Button endiciaService;
	public Button stampsService;

	public Express1AccountCreateView(Composite parent, int style, int createViewStyle) {
		super(parent, style, createViewStyle);
	}

	protected void createCustomContents(final Composite parent) {

        // Stamps vs Endicia choices are only shown when HIDE_ACCOUNT_TYPE_CHOICE is not set
        if(!hasStyle(HIDE_ACCOUNT_TYPE_CHOICE)) {
            // Shipping Service Group
            Composite shippingServiceGroup = new Composite(this, SWT.NONE);
            GridLayout shippingServiceGroupLayout = new GridLayout(1, false);
            shippingServiceGroupLayout.marginHeight = 5;
            shippingServiceGroupLayout.marginLeft = 17;
            shippingServiceGroup.setLayout(shippingServiceGroupLayout);

            // Both buttons are SWT.RADIO in the same composite, so selecting one clears the other.
            endiciaService = new Button(shippingServiceGroup, SWT.RADIO);
            endiciaService.setText("Endicia");
            GridData endiciaGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
            endiciaGridData.widthHint = 120;
            endiciaService.setLayoutData(endiciaGridData);

            stampsService = new Button(shippingServiceGroup, SWT.RADIO);
            stampsService.setText("Stamps.com");
            GridData stampsGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
            stampsGridData.widthHint = 120;
            stampsService.setLayoutData(stampsGridData);

            GridData gd_ss = new GridData(SWT.FILL, SWT.FILL, true, false);
            gd_ss.horizontalIndent = 110;
            shippingServiceGroup.setLayoutData(gd_ss);
        }

		Composite promoWrapper = new Composite(parent, SWT.NONE);
		GridLayout promoLayout = new GridLayout(1, false);
		promoLayout.marginTop = 0;
		promoLayout.marginBottom = 10;
		promoLayout.marginWidth = 0;
		promoLayout.verticalSpacing = 10;
		promoWrapper.setLayout(promoLayout);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		promoWrapper.setLayoutData(gd);

		// promoDescription is declared in the parent view and is created here inside the promo
		// wrapper.
		promoDescription = new Link(promoWrapper, SWT.WRAP);
		promoDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		promoBanner = new Label(promoWrapper, SWT.NONE);
		promoBanner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		// The hand cursor marks the banner as clickable; the controller's MouseUp listener handles
		// the click itself.
		promoBanner.setCursor(SwtThread.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}
}
