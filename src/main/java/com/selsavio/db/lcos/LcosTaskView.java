/*
 * An SWT composite that lays out one task panel on a three-column grid. The rows are: a bold title
 * between two separators, a "State:" row whose value label spans two columns, a row holding Stop
 * and Start, and, only when customStyle has HAS_SPEED_CONTROL_BUTTONS, a Speed row with "normal"
 * and "fast" radio buttons. The widgets are public fields so a controller can attach listeners and
 * update them; normalSpeed and fastSpeed stay null without that flag. setTitle changes the header
 * text later.
 */
package com.selsavio.db.lcos;

import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LcosTaskView extends Composite {
    /**
     * Bit flag tested in customStyle; other bits are ignored.
     */
    public final static int HAS_SPEED_CONTROL_BUTTONS = 0x0001;

    public Label convertionStateValue;
    public Button stopButton;
    public Button startButton;
    public Button normalSpeed;
    public Button fastSpeed;

    private Label taskHeader;
    private int customStyle;

    public LcosTaskView(Composite parent, int customStyle) {
        super(parent, SWT.NONE);
        this.customStyle = customStyle;
        createComponents();
    }

    private void createComponents() {
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 10;
        gridLayout.numColumns = 3;
        setLayout(gridLayout);

        createHeader();

        Label convertionStateLabel = new Label(this, SWT.WRAP);
        convertionStateLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        convertionStateLabel.setText("State:");
        convertionStateValue = new Label(this, SWT.WRAP);
        // Spanning the last two columns lets long state text wrap across the panel's width.
        convertionStateValue.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        convertionStateValue.setText("<undefined>");

        // This empty label fills the first column, so Stop and Start line up under the state
        // value.
        new Label(this, SWT.WRAP);
        stopButton = new Button(this, SWT.PUSH);
        stopButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        stopButton.setText("Stop");

        startButton = new Button(this, SWT.PUSH);
        startButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        startButton.setText("Start");

        // The mask test checks only the flag bit, so any other bits in customStyle do not affect
        // it.
        if ((customStyle & HAS_SPEED_CONTROL_BUTTONS) == HAS_SPEED_CONTROL_BUTTONS) {
            speedButtons();
        }
    }

    private void speedButtons() {
        Label speedLabel = new Label(this, SWT.WRAP);
        speedLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        speedLabel.setText("Speed:");
        normalSpeed = new Button(this, SWT.RADIO);
        normalSpeed.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        normalSpeed.setText("normal");
        normalSpeed.setSelection(true);
        // With the label and one more empty cell, these two labels close the speed row and fill
        // the first column of the next row, so "fast" sits under "normal".
        new Label(this, SWT.WRAP);
        new Label(this, SWT.WRAP);
        fastSpeed = new Button(this, SWT.RADIO);
        fastSpeed.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        fastSpeed.setText("fast");
    }

    public void setTitle(String title) {
        taskHeader.setText(title);
        // Lays out again because the header's preferred width changes with its text.
        taskHeader.getParent().layout(true, true);
    }

    private void createHeader() {
        Composite line = new Composite(this, SWT.NONE);
        // The header spans all three columns of the outer grid.
        line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.numColumns = 3;
        line.setLayout(gl);

        Label separatorLeft = new Label(line, SWT.HORIZONTAL | SWT.SEPARATOR);
        // Both separators grab the extra horizontal space equally, which centers the title between
        // them.
        separatorLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        taskHeader = new Label(line, SWT.NONE);
        // Bold font based on the composite's own font.
        taskHeader.setFont(SGuiUtil.deriveStyledFont(getFont(), SWT.BOLD));
        taskHeader.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        Label separatorRight = new Label(line, SWT.HORIZONTAL | SWT.SEPARATOR);
        separatorRight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    }
}
