/*
 * Attaches the prompt view to the wizard. The wizard window's left button advances to the next
 * page, the middle button opens an external web page, and closing the window marks the wizard
 * activated. A dispose listener on the view removes all three listeners again, so they last only
 * as long as this page's content. Without it, installing the page a second time would stack
 * duplicate handlers on the shared window buttons.
 */
package com.selsavio.readycloud;

import com.selsavio.registration.activationwizard.ActivationWizardPageController;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class ReadyCloudActivateDialogController extends ActivationWizardPageController {

		@Override
		@NotNull
		public Composite install(Composite parent) {
			final ReadyCloudActivateDialog view = new ReadyCloudActivateDialog(parent, SWT.NONE);
			// Listeners are held in final locals so the dispose listener can remove exactly these
			// instances later.
			final Listener leftButtonListener = new Listener() {
				@Override
				public void handleEvent(Event e) {
					getParentController().showNextPage();
				}
			};
			final Listener middleButtonListener = new Listener() {
				@Override
				public void handleEvent(Event e) {
					Native.openURL("http://wp.selsavio.com/products/readycloud");
				}
			};

			getParentController().getWindow().getLeftButton().addListener
				(SWT.Selection, leftButtonListener);
			getParentController().getWindow().getMiddleButton().addListener
				(SWT.Selection, middleButtonListener);

			final Listener wizardCloseListener = new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					getParentController().setWizardActivated();
				}
			};
			getParentController().getWindow().addListener(SWT.Close, wizardCloseListener);
			
			// Cleanup is tied to the view's disposal rather than to a page-change call, so it runs
			// however the content is torn down.
			view.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					removeButtonCallback(getParentController().getWindow().getLeftButton(), leftButtonListener);
					removeButtonCallback(getParentController().getWindow().getMiddleButton(), middleButtonListener);
					getParentController().getWindow().removeListener(SWT.Close, wizardCloseListener);
				}
			});
			return view;
		}
	}
