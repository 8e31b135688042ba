/*
 * Builds the ShopSite account-creation form on top of AccountCreateView. The form has a top row
 * with a V11 checkbox, and below it a settings composite that holds one of two credential layouts.
 * createCredentialsView picks the layout from the checkbox state. On its first call it creates the
 * checkbox row and the settings composite through initWidget. Both layouts build a
 * UsernamePasswordView inside settingComposite, add a URL row (and, for OAuth, an
 * authorization-code row), and end with a help link. Each build replaces the widgets held in url
 * and helpLink, and the OAuth build also replaces authorizationCode, so a controller must rewire
 * listeners after every rebuild.
 */
package com.selsavio.plugins.modules.shopsite.ui;

import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.registration.accounts.UsernamePasswordView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class ShopSiteAccountCreateView extends AccountCreateView {
	/**
	 * Width hint shared by the labels and the checkbox spacer, so the label column lines up across
	 * the checkbox row and the credential rows.
	 */
	private static final int LABEL_WIDTH = 180;

	/**
	 * Reassigned by both credential builders, so after a rebuild it refers to the new URL field
	 * rather than the disposed one.
	 */
	public Text url;
	/**
	 * Assigned only by the OAuth builder; the controller reads it only while the checkbox is
	 * selected.
	 */
	public Text authorizationCode;
	/**
	 * Holds whichever credentials view is current; the controller disposes its children and
	 * rebuilds them when the layout switches, while the composite itself stays in place.
	 */
	public Composite settingComposite;
	public Link helpLink;
	public Button useOauthAuthorization;
	public Button disableSslValidationButton;

	public ShopSiteAccountCreateView(Composite parent, int style) {
		super(parent, style, AccountCreateView.SHOW_CREDENTIALS | AccountCreateView.HIDE_TESTENVIRONMENT);
	}

	/**
	 * Builds the V11 layout: the username and password rows are relabelled as client ID and secret
	 * key, then authorization-code and URL rows are added, each a right-aligned label followed by
	 * a field that grows with the available width.
	 */
	public UsernamePasswordView createOauthCredentialsView() {
		UsernamePasswordView credentialsView = new UsernamePasswordView(settingComposite, SWT.NONE, LABEL_WIDTH, false);

		credentialsView.getUsernameLabel().setText("Client ID:");
		credentialsView.getPasswordLabel().setText("Secret Key:");

		Label authorizationCodeLabel = new Label(credentialsView, SWT.NONE);
		authorizationCodeLabel.setAlignment(SWT.RIGHT);
		GridData authorizationCodeLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		authorizationCodeLabelData.widthHint = LABEL_WIDTH;
		authorizationCodeLabel.setLayoutData(authorizationCodeLabelData);
		authorizationCodeLabel.setText("Authorization Code:");

		authorizationCode = new Text(credentialsView, SWT.BORDER);
		GridData authorizationCodeData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		authorizationCodeData.widthHint = 260;
		authorizationCode.setLayoutData(authorizationCodeData);

		Label urlLabel = new Label(credentialsView, SWT.NONE);
		urlLabel.setAlignment(SWT.RIGHT);
		GridData urlLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		urlLabelData.widthHint = LABEL_WIDTH;
		urlLabel.setLayoutData(urlLabelData);
		urlLabel.setText("Authorization URL:");

		url = new Text(credentialsView, SWT.BORDER);
		GridData urlData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		urlData.widthHint = 260;
		url.setLayoutData(urlData);

		// Empty label takes the label position, so the help link sits under the fields rather than
		// under the labels.
		new Label(credentialsView, SWT.NONE);
		createHelpLink(credentialsView);

		return credentialsView;
	}

	/**
	 * Builds the plain layout with the original username and password labels plus a download-URL
	 * row; authorizationCode is left untouched here.
	 */
	public UsernamePasswordView createNormalCredentialsView() {
		UsernamePasswordView credentialsView = new UsernamePasswordView(settingComposite, SWT.NONE, LABEL_WIDTH, false);

		Label urlLabel = new Label(credentialsView, SWT.NONE);
		urlLabel.setAlignment(SWT.RIGHT);
		GridData urlLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		urlLabelData.widthHint = LABEL_WIDTH;
		urlLabel.setLayoutData(urlLabelData);
		urlLabel.setText("XML Orders Download URL:");

		url = new Text(credentialsView, SWT.BORDER);
		GridData urlData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		urlData.widthHint = 260;
		url.setLayoutData(urlData);

		new Label(credentialsView, SWT.NONE);
		createHelpLink(credentialsView);

		new Label(credentialsView, SWT.NONE);
		new Label(credentialsView, SWT.NONE);

		return credentialsView;
	}

	/**
	 * Creates the two-column checkbox row and the empty settingComposite, in that order, so the
	 * checkbox sits above the credential rows.
	 */
	protected void initWidget() {
		Composite composite = new Composite(this, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		Label spacer = new Label(composite, SWT.NONE);
		GridData spacerData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		spacerData.widthHint = LABEL_WIDTH;
		spacer.setLayoutData(spacerData);

		useOauthAuthorization = new Button(composite, SWT.CHECK);
		useOauthAuthorization.setAlignment(SWT.RIGHT);
		GridData useOauthAuthorizationData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		useOauthAuthorization.setLayoutData(useOauthAuthorizationData);
		useOauthAuthorization.setText("Download Orders using ShopSite V11 or later");

		settingComposite = new Composite(this, SWT.NONE);
		GridLayout settingCompositeLayout = new GridLayout();
		settingCompositeLayout.marginHeight = 0;
		settingCompositeLayout.marginWidth = 0;
		settingComposite.setLayout(settingCompositeLayout);
	}

	/**
	 * The null check runs initWidget only once: the checkbox must exist before its selection is
	 * read, and settingComposite must exist before a builder can parent into it. On the first call
	 * the checkbox is still unchecked, so the normal layout is chosen.
	 */
	protected UsernamePasswordView createCredentialsView() {
		if (useOauthAuthorization == null) {
			initWidget();
		}
		if (useOauthAuthorization.getSelection()) {
			return createOauthCredentialsView();
		} else {
			return createNormalCredentialsView();
		}
	}

	public void createHelpLink(Composite composite) {
		// With no width constraint the link reports a preferred width of 50 and passes h through
		// unchanged, so the wrapping text does not force the form wider. For example,
		// computeSize(SWT.DEFAULT, 20) gives (50, 20), while a real width goes to the default
		// sizing. The empty checkSubclass lets SWT accept this anonymous subclass, which it
		// otherwise rejects.
		helpLink = new Link(composite, SWT.WRAP) {
			@Override
			@NotNull
			public Point computeSize(int w, int h, boolean changed) {
				return (w == SWT.DEFAULT ? new Point(50, h) : super.computeSize(w, h, changed));
			}

			protected void checkSubclass() {}
		};
		GridData helpLinkData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		helpLinkData.minimumWidth = 50;
		helpLink.setLayoutData(helpLinkData);
		helpLink.setText(ShopSiteAccountView.SHOPSITE_HELP);

	}

	@Override
	protected void createCredentials() {
		super.createCredentials();
	}

	public int getPreferredWidth() {
		return 550;
	}

}
