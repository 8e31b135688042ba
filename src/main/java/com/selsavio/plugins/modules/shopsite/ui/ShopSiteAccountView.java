/*
 * Lays out a ShopSite account-settings panel inside a titled group with a two-column grid. The
 * group holds an alias field, username and password, an authorization code when OAuth, a URL, an
 * SSL checkbox when not OAuth, a help link and a feedback label. The isOauth flag is fixed at
 * construction and decides both the label texts and which optional rows exist. As a result,
 * authCode stays null in a non-OAuth view and disableSslValidationButton stays null in an OAuth
 * view. The SHOPSITE_HELP link markup is also used by the create view.
 */
package com.selsavio.plugins.modules.shopsite.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.FeedbackLabel;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import com.selsavio.util.gui.SHintText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class ShopSiteAccountView extends Composite {
	/**
	 * Label width hint: 120 on macOS, 140 elsewhere.
	 */
	private static final int LABEL_WIDTH = CoreUtil.isMac() ? 120 : 140;

	protected SHintText accountNameText;
	protected Text password;
	protected Text username;
	protected Text authCode;
	protected Text url;
	protected Button disableSslValidationButton;
	protected Link helpLink;
	private FeedbackLabel feedbackLabel;
	
	private final boolean isOauth;

	@NotNull
	public static String SHOPSITE_HELP = "<a href=\"0\">" + "Authorizing ReadyShipper to " + "access your ShopSite account" + "</a>";

	public ShopSiteAccountView(Composite parent, int style, boolean isOauth) {
		super(parent, style);
		this.isOauth = isOauth;
		createContents();
	}

	/**
	 * The outer grid has two columns, and the group spans both with a small top indent, so all
	 * rows live inside the group's own two-column grid.
	 */
	protected void createContents() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 15;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		Group group = new Group(this, SWT.NONE);
		GridLayout groupLayout = new GridLayout();
		groupLayout.numColumns = 2;
		groupLayout.marginWidth = 10;
		group.setLayout(groupLayout);
		group.setText("Account Settings");

		GridData groupData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		groupData.horizontalSpan = 2;
		groupData.verticalIndent = 5;
		group.setLayoutData(groupData);

		Label lblAccountname = new Label(group, SWT.NONE);
		lblAccountname.setAlignment(SWT.RIGHT);
		GridData lblAccountnameData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		lblAccountnameData.widthHint = LABEL_WIDTH;
		lblAccountname.setLayoutData(lblAccountnameData);
		lblAccountname.setText("Account alias:");

		accountNameText = new SHintText(group, SWT.BORDER);
		accountNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lblUsername = new Label(group, SWT.NONE);
		lblUsername.setAlignment(SWT.RIGHT);
		GridData lblUsernameData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		lblUsernameData.widthHint = LABEL_WIDTH;

		lblUsername.setLayoutData(lblUsernameData);
		lblUsername.setText(isOauth ? "Client ID:" : "Username:");

		// With no width constraint the field asks for 50 pixels at its natural height. Given any
		// width, it sizes itself as if 100 wide, so computeSize(300, SWT.DEFAULT) measures at 100.
		// The FILL and grab layout data still stretch the field to the space the column actually
		// gets.
		username = new Text(group, SWT.BORDER) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				if (wHint == SWT.DEFAULT) {
					return new Point(50, super.computeSize(wHint, hHint, changed).y);
				} else {
					return super.computeSize(100, hHint, changed);
				}
			}

			protected void checkSubclass() {}
		};

		GridData usernameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		usernameData.minimumWidth = 100;
		username.setLayoutData(usernameData);

		Label lblPassword = new Label(group, SWT.NONE);
		lblPassword.setAlignment(SWT.RIGHT);
		GridData lblPasswordData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		lblPasswordData.widthHint = LABEL_WIDTH;
		lblPassword.setLayoutData(lblPasswordData);
		lblPassword.setText(isOauth ? "Secret Key:" : "Password:");

		password = new Text(group, SWT.BORDER | SWT.PASSWORD) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				if (wHint == SWT.DEFAULT) {
					return new Point(50, super.computeSize(wHint, hHint, changed).y);
				} else {
					return super.computeSize(100, hHint, changed);
				}
			}

			protected void checkSubclass() {}
		};
		GridData passwordData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		passwordData.minimumWidth = 100;
		password.setLayoutData(passwordData);

		if (isOauth) {
			Label lblAuthorizeCode = new Label(group, SWT.NONE);
			lblAuthorizeCode.setAlignment(SWT.RIGHT);
			GridData lblAuthorizeCodeData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
			lblPasswordData.widthHint = LABEL_WIDTH;
			lblAuthorizeCode.setLayoutData(lblAuthorizeCodeData);
			lblAuthorizeCode.setText("Authorization Code:");

			authCode = new Text(group, SWT.BORDER) {
				@Override
				public Point computeSize(int wHint, int hHint, boolean changed) {
					if (wHint == SWT.DEFAULT) {
						return new Point(50, super.computeSize(wHint, hHint, changed).y);
					} else {
						return super.computeSize(100, hHint, changed);
					}
				}

				protected void checkSubclass() {}
			};
			GridData authCodeData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			authCodeData.minimumWidth = 100;
			authCode.setLayoutData(authCodeData);
		}

		Label lblUrl = new Label(group, SWT.NONE);
		lblUrl.setAlignment(SWT.RIGHT);
		lblUrl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lblUrl.setText(isOauth ? "Authorization URL:" : "XML Orders Download URL:");

		// Same sizing rule as the other fields, but a given width is replaced by 200 instead of
		// 100.
		url = new Text(group, SWT.BORDER) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				if (wHint == SWT.DEFAULT) {
					return new Point(50, super.computeSize(wHint, hHint, changed).y);
				} else {
					return super.computeSize(200, hHint, changed);
				}
			}

			protected void checkSubclass() {}
		};
		GridData urlData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		urlData.widthHint = 100;
		url.setLayoutData(urlData);

		// The SSL option exists only in the non-OAuth layout.
		if (!isOauth) {
			new Label(group, SWT.NONE); // empty label to occupy the first column
			disableSslValidationButton = new Button(group, SWT.CHECK);
			disableSslValidationButton.setText("Disable SSL Validation");
			GridData disableSslValidationButtonData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			disableSslValidationButtonData.minimumWidth = 100;
			disableSslValidationButton.setLayoutData(disableSslValidationButtonData);
		}

		// Each empty label fills the label column, so the link and the feedback label sit in the
		// input column.
		new Label(group, SWT.NONE);
		helpLink = new Link(group, SWT.WRAP);
		helpLink.setText(SHOPSITE_HELP);
		GridData helpLinkData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		helpLinkData.minimumWidth = 100;
		helpLink.setLayoutData(helpLinkData);

		new Label(group, SWT.NONE);
		feedbackLabel = new FeedbackLabel(group, SWT.WRAP);
		// The feedback label spans two rows; the trailing empty label fills the first column of
		// its second row.
		feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 2));

		new Label(group, SWT.NONE);
	}

	protected void setFeedback(FeedbackLabel.FeedbackStatus status, String message) {
		feedbackLabel.setFeedback(status, message);
	}

	public FeedbackLabel getFeedbackLabel() {
		return feedbackLabel;
	}
}
