/*
 * Builds the logo settings page and exposes its widgets as protected fields for same-package code;
 * it attaches no listeners itself. The page uses a three-column grid. The first row holds an icon
 * and a wrapping description, with a form preview column on the right spanning three rows. Below
 * the description, a four-column area holds the logo file name field, the Browse and Reset
 * buttons, and a bordered logo preview label.
 */
package com.selsavio.ui.settings;

import com.selsavio.ui.Images;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SettingsLogoTab extends Composite {

    protected Label formLabel;
    protected Text logoFileName;
    protected Label logoPreview;
    protected Link formLink;
    protected Button browseButton;
    protected Button resetButton;

    public SettingsLogoTab(Composite parent) {
        super(parent, SWT.NONE);
        this.createContents();
    }

    private void createContents() {

        GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 7;
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 10;
        gridLayout.verticalSpacing = 10;

        gridLayout.numColumns = 3;
        this.setLayout(gridLayout);

        Label icon = new Label(this, SWT.NONE);
        icon.setImage(Images.imageWithName("/com/selsavio/images/icons/stamp-24.png"));

        Label description = new Label(this, SWT.WRAP);
        description.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        description
                .setText("Browse or drag and drop your custom logo image into the Logo Preview box below and to add it to your forms. For best results, create a PNG measuring 396 pixels wide by 105 pixels high.");

        Composite composite = new Composite(this, SWT.NONE);
        // Spans three rows of column three, so buttonComp wraps to the next row, where its
        // horizontal span of 2 covers the icon and description columns.
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));
        composite.setLayout(new GridLayout(1, false));

        formLabel = new Label(composite, SWT.NONE);
        // A vertical span of 3 in the one-column composite places formLink in the fourth row,
        // under the preview label.
        formLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 3));

        formLink = new Link(composite, SWT.NONE);
        formLink.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        formLink.setText("<a>Buy ReadyLabels</a>");

        Composite buttonComp = new Composite(this, SWT.NONE);
        // Four columns fit the filename label, the text field and both buttons on one row; the
        // group below spans all four.
        GridLayout gLayout = new GridLayout(4, false);
        gLayout.marginWidth = 0;
        gLayout.marginRight = Native.H_MARGIN / 2;
        gLayout.verticalSpacing = Native.V_MARGIN / 2;
        buttonComp.setLayout(gLayout);
        buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        Label fileNameLabel = new Label(buttonComp, SWT.NONE);
        fileNameLabel.setText("Logo Filename:");

        this.logoFileName = new Text(buttonComp, SWT.BORDER);
        // Starts with a fixed default name. The field is the only control on its row that grabs
        // extra horizontal space, so it absorbs any added width.
        this.logoFileName.setText("DefaultLogo.jpg");
        this.logoFileName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        this.browseButton = new Button(buttonComp, SWT.PUSH);
        this.browseButton.setText("Browse...");
        GridData browseButtonData = new GridData();
        // Both buttons get an 80-pixel width hint so they keep the same width regardless of label
        // length.
        browseButtonData.widthHint = 80;
        this.browseButton.setLayoutData(browseButtonData);

        this.resetButton = new Button(buttonComp, SWT.PUSH);
        this.resetButton.setText("Reset");
        GridData resetButtonData = new GridData();
        resetButtonData.widthHint = 80;
        this.resetButton.setLayoutData(resetButtonData);

        Group group = new Group(buttonComp, SWT.NONE);
        group.setText("Logo Preview");
        GridLayout groupLayout = new GridLayout();
        groupLayout.marginWidth = Native.H_MARGIN / 2;
        groupLayout.marginHeight = Native.V_MARGIN / 2;
        group.setLayout(groupLayout);
        // Because the group spans all four columns and grabs space in both directions, it takes
        // the remaining height of the area.
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

        // SWT.NONE is zero, so the style is just BORDER; the label fills the group and centers its
        // content.
        this.logoPreview = new Label(group, SWT.NONE | SWT.BORDER);
        this.logoPreview.setAlignment(SWT.CENTER);
        this.logoPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }
}
