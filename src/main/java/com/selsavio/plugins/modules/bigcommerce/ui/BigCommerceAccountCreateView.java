/*
 * Builds the dialog used to create a new BigCommerce account, starting from the base create view
 * with the credentials panel shown and the test-environment option hidden. It relabels the base
 * username/password fields as Username and API Token, then adds an API path field and a wrapping
 * help link to the same panel. The public apiPath and bigcommerceHelpLink fields are how the
 * create controller reads the path and wires the link, and the dialog asks for a fixed preferred
 * width.
 */
package com.selsavio.plugins.modules.bigcommerce.ui;

import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.registration.accounts.UsernamePasswordView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class BigCommerceAccountCreateView extends AccountCreateView {
	public Link bigcommerceHelpLink;
	public Text apiPath;

	public BigCommerceAccountCreateView(Composite parent, int style) {
		// The style flags are combined with bitwise OR, so both options reach the base view in one
		// int.
		super(parent, style, AccountCreateView.SHOW_CREDENTIALS | AccountCreateView.HIDE_TESTENVIRONMENT);
	}

	@Override
	protected UsernamePasswordView createCredentialsView() {
		UsernamePasswordView v = new UsernamePasswordView(this, SWT.NONE, SWT.DEFAULT, false);
		v.getUsernameLabel().setText("Username:");
		// The token is typed into the base password field, which is why the controller reads the
		// API token through getPassword().
		v.getPasswordLabel().setText("API Token:");
		// Children of v are laid out in creation order, so this label and the text after it form
		// the row that follows username and password.
		Label apiPathLabel = new Label(v, SWT.NONE);
		apiPathLabel.setAlignment(SWT.RIGHT);
		GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gd.widthHint = SWT.DEFAULT;
		apiPathLabel.setLayoutData(gd);
		apiPathLabel.setText("BigCommerce API Path:"); 
		apiPath = new Text(v, SWT.BORDER);
		GridData apiPathGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		apiPathGd.widthHint = 260;
		apiPath.setLayoutData(apiPathGd);
		// An empty label takes the next cell so the help link lands in the cell after it.
		new Label(v, SWT.NONE);
		bigcommerceHelpLink = new Link(v, SWT.WRAP) {
			@Override
			@NotNull
			public Point computeSize(int w, int h, boolean change) {
				// Returning a width of 50 when no width is given keeps the long link text from
				// widening the dialog; once the layout passes a real width the normal size is
				// used, so the text can wrap.
				return (w == SWT.DEFAULT) ? new Point(50, h) : super.computeSize(w, h, change);
			}

			// An empty checkSubclass is what lets an SWT widget be subclassed; the default throws
			// an invalid-subclass error.
			protected void checkSubclass() {

			}
		};
		GridData bigCommerceHelpLinkGridata = new GridData(SWT.FILL, SWT.CENTER, true, false);
		bigCommerceHelpLinkGridata.minimumWidth = 50;
		bigcommerceHelpLink.setLayoutData(bigCommerceHelpLinkGridata);
		bigcommerceHelpLink.setText(BigCommerceAccountView.BIGCOMMERCE_HELP);
		return v;
	}
	
	@Override
	public int getPreferredWidth() {
		// Fixed width of the create dialog in pixels.
		return 550;
	}
}
