/*
 * Builds a top-aligned tab folder with three tabs (labels and forms, form logo, terms and
 * conditions), each filled by its controller's view. Whenever the user switches tabs, it posts
 * PageDidChangeNotification with the matching page. The tab creation order fixes the index-to-page
 * mapping in getSelectedPage.
 */
package com.selsavio.ui.settings;

import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.ui.PageComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.jetbrains.annotations.NotNull;

public class SettingsLabelsAndFormsComposite {
	private final @NotNull TabFolder folder;

	public SettingsLabelsAndFormsComposite(Composite parent) {
		folder = new TabFolder(parent, SWT.TOP);

		TabItem lablesAndForms = new TabItem(folder, 8);
		// A doubled ampersand shows a literal & instead of marking a mnemonic.
		lablesAndForms.setText("Labels && Forms");
		
		TabItem logo = new TabItem(folder, 8);
		logo.setText("Form Logo");

		TabItem tnc = new TabItem(folder, 8);
		tnc.setText("Terms && Conditions");

		// The logo tab reuses a shared controller from getInstance, while the other two tabs each
		// get a new controller.
		logo.setControl(SettingsLogoTabController.getInstance().getView(folder));
		tnc.setControl(new SettingsTnCTabController().getView(folder));
		lablesAndForms.setControl(new SettingsLabelsAndFormsTabController().getView(folder));
		
		folder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSelectionChange();
			}});
	}

	private void handleSelectionChange() {
		NotificationCenter.defaultCenter().postNotification("PageDidChangeNotification", getSelectedPage());
	}

	private PageComposite.Page getSelectedPage() {
		// Indexes follow tab creation order; any index outside 0 to 2, including -1 when nothing
		// is selected, throws AssertionError.
		switch (folder.getSelectionIndex()) {
		case 0: return PageComposite.Page.SETTINGS_LABELSANDFORMS;
		case 1: return PageComposite.Page.SETTINGS_LOGO;
		case 2: return PageComposite.Page.SETTINGS_TERMS_CONDITIONS;
		}

		throw new AssertionError("Incorrect index for LabelsAndForms folder");
	}

	public TabFolder getPage() {
		return folder;
	}
}
