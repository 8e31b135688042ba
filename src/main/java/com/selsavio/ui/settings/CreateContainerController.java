/*
 * Controls the form for creating a new packaging container: on macOS it shows a
 * CreateContainerPopover anchored to a package-size combo or to a given editor control, elsewhere
 * a modal CreateContainerShell. Both satisfy CreateContainerDialog, so the rest of the controller
 * works through getDialog regardless of platform. show builds the view, disables Add, wires events
 * and then seeds the name field. Pressing Add parses the fields, stores or finds the container in
 * ContainerBuffer, closes the form, refreshes the owning screen and then selects the new entry in
 * its combo.
 */
package com.selsavio.ui.settings;

import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.createorder.CreateOrderController;
import com.selsavio.ui.createorder.CreateOrderShell;
import com.selsavio.ui.orders.OrderOptionsRightComposite;
import com.selsavio.ui.orders.OrdersComposite;
import com.selsavio.ui.orders.OrdersController;

import org.apache.log4j.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Popover;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateContainerController extends ShellController {

    private static Logger log = Logger.getLogger(CreateContainerController.class);

    @Nullable
    private Composite view;
    @NotNull
    private final Shell parent;
    @Nullable
    private final Control editorControl;

    public CreateContainerController(@NotNull Shell parent, @Nullable Control editorControl) {
        super("com.selsavio.ui.settings.CreateContainerController");
        this.parent = parent;
        this.editorControl = editorControl;
    }

    @Override
    public void initView() {
        if (CoreUtil.isMac()) {
            // The edge defaults to MinYEdge, becomes MaxYEdge for a CreateOrderShell parent, and
            // is replaced by MinXEdge whenever an editor control is supplied.
            Popover.PopoverPrefferedEdge prefferedEdge = Popover.PopoverPrefferedEdge.MinYEdge;
            if (parent instanceof CreateOrderShell) {
                prefferedEdge = Popover.PopoverPrefferedEdge.MaxYEdge;
            }
            // The popover needs a parent composite, so a throwaway shell is created to host it and
            // is disposed when the popover goes away.
            final Shell shell = new Shell();
            Composite composite = new Composite(shell, SWT.NONE);
            // Called even when editorControl will replace the result, so for a parent other than
            // CreateOrderShell the unarchived-orders page must already be an OrdersComposite.
            Widget targetControl = getTargetControl();

            if (editorControl != null) {
                targetControl = (Composite) editorControl;
                prefferedEdge = Popover.PopoverPrefferedEdge.MinXEdge;
            }

            view = new CreateContainerPopover(composite, (Composite) targetControl, SWT.NONE, prefferedEdge);
            ((CreateContainerPopover) view).addListener(SWT.Dispose, new Listener() {
                public void handleEvent(Event event) {
                    // Disposal is deferred with asyncExec so the hosting shell is not torn down
                    // while the popover's own dispose event is still being handled.
                    SwtThread.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            shell.dispose();
                        }
                    });
                }
            });
            // Makes Add the default button of the hosting shell.
            shell.setDefaultButton(getDialog().getAddButton());
        }
        else {
            view = new CreateContainerShell(parent, SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
        }
        // Add starts disabled; the verify listener wired next turns it on once the name would be
        // non-empty.
        getDialog().getAddButton().setEnabled(false);
        wireEvents();
    }

    public void show(){
        initView();
        final CreateContainerDialog dialog = getDialog();

        if (dialog == null)
            return;

        // wireEvents has already run, so setting "Untitled" below fires the verify listener (start
        // 0, end 0, text "Untitled") and enables Add.
        dialog.show();
        dialog.getBoxName().forceFocus();
        dialog.getBoxName().setText("Untitled");
        dialog.getBoxName().selectAll();
    }

    @Nullable
    private CreateContainerDialog getDialog() {
        return (CreateContainerDialog) view;
    }

    private void wireEvents() {
        final CreateContainerDialog dialog = getDialog();
        if (dialog == null)
            return;

        dialog.getAddButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                handleCreateBox();
            }
        });

        // A verify event arrives before the edit is applied, so getText still returns the old
        // value and the new value has to be rebuilt from the replaced range.
        dialog.getBoxName().addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                // name as it will read once the edit is applied
                String current = dialog.getBoxName().getText();
                // The old text from 0 to start, then the inserted text, then the old text from end
                // on; e.g. "Box" with everything selected and deleted gives start 0, end 3, text
                // "", so the result is "" and Add is disabled.
                final String text = current.substring(0, e.start) + e.text + current.substring(e.end);
                dialog.getAddButton().setEnabled(!text.isEmpty());
            }
        });
    }

    public void handleCreateBox() {
        try {
            final CreateContainerDialog dialog = getDialog();
            if (dialog == null)
                return;

            String width = dialog.getWidth().getText();
            String height = dialog.getHeight().getText();
            String length = dialog.getLength().getText();
            String weigth = dialog.getWeight().getText();
            final String name = dialog.getBoxName().getText();

            // The three dimensions are read in inches and the weight in pounds; text that does not
            // parse becomes zero instead of stopping the save.
            Container container = new Container(DBString.of(name), DBString.of(), getDimension(width), getDimension(height), getDimension(length), getWeight(weigth));
            // Returns an existing container that matches exactly, or adds this one, so pressing
            // Add twice with the same values does not create a duplicate.
            container = ContainerBuffer.getInstance().getExactMatchOrAdd(container);

            // The form is closed before the owning screen refreshes, so the combo is repopulated
            // after the form has gone.
            dialog.close();

            if (parent instanceof CreateOrderShell) {
                CreateOrderController.getInstance().update();
            }
            else {
                OrdersController.getInstance().getOrderOptionsController().refreshOrderBoxes();
            }

            //select new container in combo
            if (container != null) {
                // Items are read now, after the refresh, and matched later by exact name; if no
                // item equals the name, nothing is selected.
                final String[] items = getTargetControl().getItems();
                SwtThread.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < items.length; i++) {
                            if (items[i].equals(name)) {
                                getTargetControl().select(i);
                                // select changes the combo without sending a Selection event, so
                                // one is sent by hand to let the combo's listeners react to the
                                // new choice.
                                getTargetControl().notifyListeners(SWT.Selection, new Event());
                                break;
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure, including one thrown before close, is only logged, so the form can stay
            // open.
            log.error(e, e);
        }
    }

    @NotNull
    private DBWeight getWeight(@NotNull String value) {
        try {
            final String valueString = value.trim();
            // Text is trimmed and parsed with pounds as the unit; any exception, such as from
            // unparsable or empty text, yields 0.0 lbs.
            return DBWeight.parse(valueString, DBWeight.Unit.LBS);
        } catch (Exception ex) {
            return DBWeight.of(0.0, DBWeight.Unit.LBS);
        }
    }

    @NotNull
    private DBLength getDimension(@NotNull String value) {
        try {
            final String valueString = value.trim();
            // Text is trimmed and read in inches; any exception falls back to a zero length in
            // inches.
            return DBLength.of(valueString, DBLength.Unit.IN);
        } catch (Exception ex) {
            return DBLength.of("0.0 in");
        }
    }

    @Override
    protected void destroyView() {
        // Returns quietly if no view exists, so calling it twice is harmless.
        if (view == null) return;

        view.dispose();
        view = null;
        setView(view);
    }

    /**
     * Chooses the package-size combo of the create-order shell when that is the parent, otherwise
     * the one inside the order options of the unarchived-orders page.
     */
    @NotNull
    private Combo getTargetControl() {
        if (parent instanceof CreateOrderShell) {
            return ((CreateOrderShell) parent).getPackageSizeCombo();
        }
        else {
            OrdersComposite ordersComposite = (OrdersComposite) PageComposite.getPageView(PageComposite.Page.ALL_UNARCHIVED_ORDERS);
            OrderOptionsRightComposite orderOptionsRightComposite = ordersComposite.getOrderOptionsComposite().getOrderOptionsRightComposite();
            return orderOptionsRightComposite.getOrderBoxOptionsComposite().getPackageSizeCombo();
        }
    }
}
