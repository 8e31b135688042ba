/*
 * Stacks the page's key-entry panel and sign-up panel in one wrapper, with only one shown and laid
 * out at a time. The key panel starts visible, and the sign-up panel starts excluded from the grid
 * layout. setTopControl swaps them by visibility and layout exclusion, then relays out the
 * wrapper.
 */
package com.selsavio.registration.activationwizard;

import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class LicenseKeyPageView extends Composite
{
	private Composite contentWrapper;
	private LicenseKeyComposite licenseKeyComposite;
	private SignupComposite signupComposite;
	
	public LicenseKeyPageView(Composite parent, int style)
	{
		super(parent, style);
		createContents();
	}

	private void createContents()
	{
		GridLayout gLayout = new GridLayout(1, false);
		gLayout.marginHeight = 0;
		gLayout.marginWidth = Native.H_MARGIN;
		gLayout.marginTop = Native.V_MARGIN;
		gLayout.verticalSpacing = 0;
		setLayout(gLayout);

		contentWrapper = new Composite(this, SWT.NONE);
		contentWrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		GridLayout contentLayout = new GridLayout(1, false);
		contentLayout.marginWidth = 0;
		contentLayout.marginHeight = 0;
		contentWrapper.setLayout(contentLayout);
		
		licenseKeyComposite = new LicenseKeyComposite(contentWrapper, SWT.NONE);

		signupComposite = new SignupComposite(contentWrapper, SWT.NONE);
		// exclude keeps the hidden sign-up panel from taking space until setTopControl shows it.
		GridData gd = new GridData();
		gd.exclude = true;
		signupComposite.setLayoutData(gd);
	}

	public LicenseKeyComposite getLicenseKeyComposite()
	{
		return licenseKeyComposite;
	}

	public SignupComposite getSignupComposite()
	{
		return signupComposite;
	}

	public void setTopControl(Composite topComposite)
	{
		// Decided by type: any composite that is not a LicenseKeyComposite selects the sign-up
		// panel.
		final boolean licenseCompositeSelected = (topComposite instanceof LicenseKeyComposite);
		licenseKeyComposite.setVisible(licenseCompositeSelected);
		signupComposite.setVisible(!licenseCompositeSelected);
		
		((GridData) licenseKeyComposite.getLayoutData()).exclude = !licenseCompositeSelected;
		((GridData) signupComposite.getLayoutData()).exclude = licenseCompositeSelected;
		// Both flags flush cached sizes through all descendants, so the excluded panel's space is
		// reclaimed.
		contentWrapper.layout(true, true);
	}
}
