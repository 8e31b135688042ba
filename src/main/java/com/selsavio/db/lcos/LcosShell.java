package com.selsavio.db.lcos;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class LcosShell extends Shell {
	/**
	 * Launch the application.
	 *
	 * @param args the arguments to the application
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			LcosShell shell = new LcosShell(display.getActiveShell(), SWT.SHELL_TRIM);
			shell.open();
			shell.layout();
			// Standard SWT event loop; it ends when the window is disposed.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private LcosTaskView conversionTaskView;

	private LcosTaskView vacuumTaskView;

	/**
	 * Create the shell.
	 *
	 * @param shell the parent shell
	 * @param style the shell style
	 */
	public LcosShell(Shell shell, int style) {
		// The parent shell argument is not used, so the window is top-level.
		super(style);
		createContents();
	}

	/**
	 * Create contents of the dialog
	 */
	protected void createContents() {
		setText("Label Images Update");
		// Fixed size for the two stacked task views.
		setSize(400, 260);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.numColumns = 1;
		setLayout(gridLayout);

		// Each view fills horizontally but does not take extra vertical space.
		conversionTaskView = new LcosTaskView(this, LcosTaskView.HAS_SPEED_CONTROL_BUTTONS);
		conversionTaskView.setTitle("Fields Conversion");
		conversionTaskView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		vacuumTaskView = new LcosTaskView(this, LcosTaskView.HAS_SPEED_CONTROL_BUTTONS);
		vacuumTaskView.setTitle("Vacuuming");
		vacuumTaskView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public LcosTaskView getConversionTaskView() {
		return conversionTaskView;
	}

	public LcosTaskView getVacuumTaskView() {
		return vacuumTaskView;
	}
}
