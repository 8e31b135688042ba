/*
 * Container form used on macOS, built with fixed pixel bounds inside a transient popover: a
 * ruler-icon header, a name field, width, height and length fields in inches, a weight field in
 * pounds, and a right-aligned Add button. The constructor stores the preferred edge, builds the
 * widgets, then wires key handling so Escape in any field or on Add closes the popover. The
 * controller reads the fields and hooks Add through the CreateContainerDialog getters.
 */
package com.selsavio.ui.settings;

import com.selsavio.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Popover;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class CreateContainerPopover extends Popover implements CreateContainerDialog{

    private final int FIELD_WIDTH = 56;
    private Text boxName;
    private Text length;
    private Text width;
    private Text height;
    private Text weight;
    private Button addButton;
    private Popover.PopoverPrefferedEdge prefferedEdge;

    public CreateContainerPopover(Composite parent, Composite target, int style, Popover.PopoverPrefferedEdge prefferedEdge) {
        super(parent, target, style);
        // Must be set before createContents, which applies it to the popover.
        this.prefferedEdge = prefferedEdge;
        createContents();
        wireEvents();
    }

    protected void createContents() {
        // Sections sit at y 10, 44 and 170; the button row is 28 high and ends at 198, leaving a
        // 7-pixel margin inside the 205-pixel height.
        setSize(160, 205);
        setPrefferedEdge(prefferedEdge);
        setBehavior(Popover.PopoverBehavior.PopoverBehaviorTransient);

        final Composite headerComposite = new Composite(this, SWT.NONE);
        headerComposite.setBounds(10, 10, 140, 28);

        final Label iconLabel = new Label(headerComposite, SWT.WRAP);
        iconLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/fugue/ruler.png"));
        iconLabel.setBounds(0,0,24,24);

        final Label labelPackaging = new Label(headerComposite, SWT.NONE);
        labelPackaging.setText("New Packaging:");
        labelPackaging.setBounds(30,5,88,14);

        final Composite fieldsComposite = new Composite(this, SWT.NONE);
        // The five rows sit at y 0, 24, 47, 70 and 93, each 19 high, so the last ends at 112
        // inside the 120-pixel height.
        fieldsComposite.setBounds(10, 44, 140, 120);

        final Label nameLabel = new Label(fieldsComposite, SWT.NONE);
        nameLabel.setText("Name:");
        nameLabel.setAlignment(SWT.RIGHT);
        // Labels sit 3 pixels below their text fields so their text lines up with the field text.
        nameLabel.setBounds(0, 3, 39, 14);

        boxName = new Text(fieldsComposite, SWT.BORDER);
        boxName.setBounds(45, 0, 95, 19);

        final Label widthLabel = new Label(fieldsComposite, SWT.NONE);
        widthLabel.setText("Width:");
        widthLabel.setAlignment(SWT.RIGHT);
        widthLabel.setBounds(0, 27, 39, 14);

        width = new Text(fieldsComposite, SWT.BORDER);
        // Dimension fields span x 45 to 88, and the unit labels start at 91, just to their right.
        width.setBounds(45, 24, 43, 19);

        final Label widthUnitLabel = new Label(fieldsComposite, SWT.NONE);
        widthUnitLabel.setText("in");
        widthUnitLabel.setBounds(91, 27, 15, 14);

        final Label heightLabel = new Label(fieldsComposite, SWT.NONE);
        heightLabel.setText("Height:");
        heightLabel.setAlignment(SWT.RIGHT);
        heightLabel.setBounds(0, 50, 43, 14);

        height = new Text(fieldsComposite, SWT.BORDER);
        height.setBounds(45, 47, 43, 19);

        final Label heightUnitLabel = new Label(fieldsComposite, SWT.NONE);
        heightUnitLabel.setText("in");
        heightUnitLabel.setBounds(91, 50, 15, 14);

        final Label lengthLabel = new Label(fieldsComposite, SWT.NONE);
        lengthLabel.setText("Length:");
        lengthLabel.setAlignment(SWT.RIGHT);
        lengthLabel.setBounds(0, 73, 43, 14);

        length = new Text(fieldsComposite, SWT.BORDER);
        length.setBounds(45, 70, 43, 19);

        final Label lengthUnitLabel = new Label(fieldsComposite, SWT.NONE);
        lengthUnitLabel.setText("in");
        lengthUnitLabel.setBounds(91, 73, 15, 14);

        final Label weightLabel = new Label(fieldsComposite, SWT.NONE);
        weightLabel.setText("Weight:");
        weightLabel.setAlignment(SWT.RIGHT);
        weightLabel.setBounds(0, 96, 43, 14);

        weight = new Text(fieldsComposite, SWT.BORDER);
        weight.setBounds(45, 93, 43, 19);

        final Label weightUnitLabel = new Label(fieldsComposite, SWT.NONE);
        weightUnitLabel.setText("lbs");
        weightUnitLabel.setBounds(91, 96, 29, 14);

        final Composite buttonComposite = new Composite(this, SWT.NONE);
        buttonComposite.setBounds(10, 170, 140, 28);

        addButton = new Button(buttonComposite, SWT.NONE);
        // x 76 plus width 64 reaches 140, the composite's width, so the button is flush right.
        addButton.setBounds(76,0,64,28);
        addButton.setText("Add");
        // Tab moves through the fields in the on-screen order name, width, height, length, weight.
        fieldsComposite.setTabList(new Text[] {boxName, width, height, length, weight});
        setFieldsTabList(new Text[] {boxName, width, height, length, weight});
        setFirstResponder(boxName);
    }

    public void wireEvents(){
        // The same handler is attached to all five fields and the Add button, so Escape closes the
        // popover whichever of them has focus.
        boxName.addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event e) {
                handleKeyDown(e);
            }
        });

        width.addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event e) {
                handleKeyDown(e);
            }
        });

        length.addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event e) {
                handleKeyDown(e);
            }
        });

        height.addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event e) {
                handleKeyDown(e);
            }
        });

        weight.addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event e) {
                handleKeyDown(e);
            }
        });

        addButton.addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event e) {
                handleKeyDown(e);
            }
        });
    }

    private void handleKeyDown(@NotNull Event e) {
        // Returns when the popover is already disposed, so a key arriving after it has closed does
        // nothing.
        if (isDisposed())
            return;

        // Only Escape is acted on; every other key passes through to the field unchanged.
        if (e.character == SWT.ESC)
            close();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public Text getBoxName() {
        return boxName;
    }

    public Text getLength() {
        return length;
    }

    public Text getWidth() {
        return width;
    }

    public Text getHeight() {
        return height;
    }

    public Text getWeight() {
        return weight;
    }

    public Button getAddButton() {
        return addButton;
    }
}
