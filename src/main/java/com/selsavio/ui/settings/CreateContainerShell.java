/*
 * Container form used off macOS: an application-modal shell with the same fixed-pixel layout as
 * the popover (ruler header, name, width, height and length in inches, weight in pounds, Add
 * button), plus a window title and icon. Add is the shell's default button, so Return triggers it.
 * show opens the shell and then centers it on the main window; the controller reads the fields and
 * hooks Add through the CreateContainerDialog getters.
 */
package com.selsavio.ui.settings;

import com.selsavio.base.MainFrame;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateContainerShell extends Shell implements CreateContainerDialog {

    private final int FIELD_WIDTH = 56;
    private Text boxName;
    private Text length;
    private Text width;
    private Text height;
    private Text weight;
    private Button addButton;

    Composite compositeMain;

    public CreateContainerShell(Shell parent, int style) {
        super(parent, style);
        createContents();
    }

    protected void createContents() {
        // Shell size includes the title bar and borders, so the height is larger than the
        // popover's 205 while the content still ends at y 198.
        setSize(170, 240);
        setText("New Packaging");

        final Composite headerComposite = new Composite(this, SWT.NONE);
        headerComposite.setBounds(10, 10, 140, 28);

        // The ruler image serves as both the window icon and the header icon below.
        setImage(Images.imageWithName("/com/selsavio/images/icons/fugue/ruler.png"));

        final Label iconLabel = new Label(headerComposite, SWT.WRAP);
        iconLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/fugue/ruler.png"));
        iconLabel.setBounds(0,0,24,24);

        final Label labelPackaging = new Label(headerComposite, SWT.NONE);
        labelPackaging.setText("New Packaging:");
        labelPackaging.setBounds(30,5,88,14);


        final Composite fieldsComposite = new Composite(this, SWT.NONE);
        fieldsComposite.setBounds(10, 44, 140, 120);

        final Label nameLabel = new Label(fieldsComposite, SWT.NONE);
        nameLabel.setText("Name:");
        nameLabel.setAlignment(SWT.RIGHT);
        nameLabel.setBounds(0, 3, 39, 14);

        // Name field is 95 wide, from x 45 to 140, filling the row; the numeric fields are 43 wide
        // and leave room for their unit labels at x 91.
        boxName = new Text(fieldsComposite, SWT.BORDER);
        boxName.setBounds(45, 0, 95, 19);

        final Label widthLabel = new Label(fieldsComposite, SWT.NONE);
        widthLabel.setText("Width:");
        widthLabel.setAlignment(SWT.RIGHT);
        widthLabel.setBounds(0, 27, 39, 14);

        width = new Text(fieldsComposite, SWT.BORDER);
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
        // Return pressed in any field selects Add, which runs the controller's create handler when
        // Add is enabled.
        setDefaultButton(addButton);
    }

    @Override
    public void show() {
        this.open();
        // Centering happens after open, against the main frame's shell rather than the parent
        // passed to the constructor.
        SGuiUtil.centerShellRelative(this, MainFrame.getShell());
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
