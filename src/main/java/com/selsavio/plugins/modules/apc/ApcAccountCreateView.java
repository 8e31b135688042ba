/*
 * Builds the account-number section of the create-account form: a two-column grid with a label and
 * a text field, then a feedback label under the field. The controller reads the text field and
 * writes validation messages to the feedback label directly through the protected fields.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.util.gui.FeedbackLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ApcAccountCreateView extends AccountCreateView {
    /**
     * Both fields are assigned only in createCustomContents.
     */
    protected Text accountNumber;
    protected FeedbackLabel feedback;

    public ApcAccountCreateView(Composite parent, int style) {
        super(parent, style, AccountCreateView.NONE);
    }

    protected void createCustomContents(Composite parent) {
        Composite wrapper = new Composite(parent, SWT.NONE);
        // Zero margins let the grid sit flush with the surrounding form.
        GridLayout promoLayout = new GridLayout(2, false);
        promoLayout.marginHeight = 0;
        promoLayout.marginWidth  = 0;
        wrapper.setLayout(promoLayout);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        wrapper.setLayoutData(gd);

        Label accountNumberLabel = new Label(wrapper, SWT.NONE);
        accountNumberLabel.setText("Account Number:");
        accountNumberLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        accountNumber = new Text(wrapper, SWT.BORDER);
        accountNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // empty cell so the feedback lines up under the text field
        new Label(wrapper, SWT.NONE);

        feedback = new FeedbackLabel(wrapper, SWT.READ_ONLY);
        GridData feedback_gd = new GridData(SWT.LEFT, SWT.TOP, true, false);
        // The negative indent pulls the feedback up toward the text field, by 2 pixels on Mac and
        // 4 elsewhere.
        feedback_gd.verticalIndent = CoreUtil.isMac() ? -2 : -4;
        feedback.setLayoutData(feedback_gd);
    }

    public int getPreferredWidth() {
        // Returns SWT.DEFAULT rather than a fixed width.
        return SWT.DEFAULT;
    }
}
