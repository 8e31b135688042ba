/*
 * Introduction page that loads "Page1.html" from beside this class and fills its placeholders with
 * the database size and twice that size as the space needed.
 */
package com.selsavio.ui.updates.dbwizard;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.CompositeWithBrowser;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.eclipse.swt.widgets.Composite;

public class Page1 extends SwtWizardPage {

	private CompositeWithBrowser view;

	public Page1(DbUpdateWizard wizard) {
		super(wizard);
	}

	@Override
	public Composite getView(Composite parent) {
		view = new CompositeWithBrowser(parent);

		String text = CoreUtil.readStringFromJar(this.getClass(), "Page1.html");
		
		long dbSize = ((DbUpdateWizard) wizard).dbUpdateTask.getDatabaseSize();
		long sizeNeeded = dbSize * 2;
	
		// The patterns accept spaces inside the braces, as in "{{ database_size }}". Integer
		// division truncates to whole MB, so 3,670,016 bytes shows as 3 MB with 7 MB needed.
		text = text.replaceAll("\\{\\{\\s*database_size\\s*\\}\\}", dbSize/1024/1024 +" MB");
		text = text.replaceAll("\\{\\{\\s*space_needed\\s*\\}\\}", sizeNeeded/1024/1024 +" MB");
		view.getBrowser().setText(text);

		return view;
	}

	@Override
	public String getTitle() {
		return "Introduction";
	}
}
