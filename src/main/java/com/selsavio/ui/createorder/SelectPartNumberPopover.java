/*
 * Shows a small popover anchored to a target control, where the user types a part number with
 * autocomplete and picks a quantity. Pressing Esc in the part number field, the quantity spinner
 * or the Add Item button closes it. The popover does not act on Add Item itself. Callers get the
 * widgets through the SelectPartNumberDialog getters and attach their own handlers.
 */
package com.selsavio.ui.createorder;

import com.selsavio.ui.Images;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Popover;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class SelectPartNumberPopover extends Popover
    implements SelectPartNumberDialog {
    
    private Spinner quantitySpinner;
    private Text partNumberText;
    private Button addItemButton;

    /**
     * Create the popover.
     */
    public SelectPartNumberPopover(@NotNull Composite parent, @NotNull Composite target,
        int style) {
        super(parent, target, style);
        
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 10;
        setLayout(gridLayout);
        
        // createContents must run before the listeners below are added, because it creates the
        // three widgets they attach to. Running it later would throw a NullPointerException.
        createContents();
        pack();
        
        
        // The same Esc handler goes on each focusable control, because a key-down event reaches
        // only the control that has focus.
        quantitySpinner.addListener(SWT.KeyDown, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleKeyDown(e);
            }
        });
        
        partNumberText.addListener(SWT.KeyDown, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleKeyDown(e);
            }
        });
        
        addItemButton.addListener(SWT.KeyDown, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleKeyDown(e);
            }
        });
        
        // Both the activation keystroke and the activation characters are null. JFace then opens
        // the proposal popup automatically as any alphanumeric character is typed into the part
        // number field.
        ContentProposalAdapter proposalAdapter = new ContentProposalAdapter(
            partNumberText, new TextContentAdapter(),
            new ProductContentProposalProvider(),
            null, null);
        // With PROPOSAL_REPLACE, accepting a proposal replaces the whole field with the chosen
        // code. This fits the provider, which treats the entire field as the search prefix.
        proposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
    }
    
    
    /**
     * Only Esc is handled. Every other key passes through to the control unchanged.
     */
    private void handleKeyDown(@NotNull Event e) {
        if (e.character == SWT.ESC) {
            this.doCancel();
        }
    }
    
    /**
     * The disposal check makes a second Esc, or an event arriving after the popover has gone, do
     * nothing.
     */
    private void doCancel() {
        if (!isDisposed()) {
            this.close();
        }
    }

    /**
     * Create contents of the dialog.
     */
    protected void createContents() {
    	setBehavior(PopoverBehavior.PopoverBehaviorSemitransient);
    	Composite compositeTop = new Composite(this, SWT.NONE);
    	compositeTop.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
    	GridLayout compositeTopLayout = new GridLayout();
    	compositeTopLayout.numColumns = 2;
    	compositeTop.setLayout(compositeTopLayout);
    	
    	Label iconLabel = new Label(compositeTop, SWT.WRAP);
    	iconLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/fugue/price-tag-label.png"));
    	iconLabel.setLayoutData(new GridData());
    	
    	Label enterAPartLabel = new Label(compositeTop, SWT.WRAP);
    	enterAPartLabel.setLayoutData(new GridData());
    	enterAPartLabel.setText("Enter a part number and quantity to add.");
    	
    	Composite composite = new Composite(this, SWT.NONE);
    	composite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
    	GridLayout gridLayout = new GridLayout();
    	// The four columns put the part number caption, its text field, the quantity caption and
    	// the spinner on a single row. Only the text field grabs extra width.
    	gridLayout.numColumns = 4;
    	composite.setLayout(gridLayout);
    	
    	Label partNumberLabel = new Label(composite, SWT.NONE);
    	partNumberLabel.setLayoutData(new GridData());
    	partNumberLabel.setText("Part Number: ");
    	
        partNumberText = new Text(composite, SWT.BORDER);
        GridData gd_partNumberText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        partNumberText.setLayoutData(gd_partNumberText);
        
        Label quantityLabel = new Label(composite, SWT.NONE);
        quantityLabel.setLayoutData(new GridData());
        quantityLabel.setText("Quantity");

        quantitySpinner = new Spinner(composite, SWT.BORDER);
        GridData gd_quantitySpinner = new GridData();
        quantitySpinner.setLayoutData(gd_quantitySpinner);
        // The quantity is limited to whole numbers from 1 to 10,000,000, so a zero or negative
        // count cannot be entered.
        quantitySpinner.setMinimum(1);
        quantitySpinner.setMaximum(10000000);
        
        // The Add Item button is a direct child of the popover rather than of the input row. It
        // sits on its own line, aligned to the right.
        addItemButton = new Button(this, SWT.NONE);
        GridData gd_addItemButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        addItemButton.setLayoutData(gd_addItemButton);
        addItemButton.setText("Add Item");
    }
    
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

	/**
	 * These getters return the widgets created in the constructor, which is why they are marked
	 * NotNull once construction has completed.
	 */
	@Override
	@NotNull
	public Text getPartNumberText() {
		return partNumberText;
	}

	@Override
	@NotNull
	public Spinner getQuantitySpinner() {
		return quantitySpinner;
	}

	@Override
	@NotNull
	public Button getAddItemButton() {
		return addItemButton;
	}

	/**
	 * This delegates to the widget's own disposal state. doCancel relies on it before closing.
	 */
	@Override
	public boolean isDisposed() {
		return super.isDisposed();
	}
}
